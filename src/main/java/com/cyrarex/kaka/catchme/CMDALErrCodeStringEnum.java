package com.cyrarex.kaka.catchme;

/**
 * Error codes of the game's requests, compared with ApiResult.errCode and ApiResponse.errCode.
 * The server's codes are its own names; ERR_NETWORK_BROKEN and ERR_UNKNOWN are the app's.
 */
public class CMDALErrCodeStringEnum {

	/**
	 * Each value equals its constant's name, so error code strings compare directly with these
	 * constants.
	 */
	public static final String ERR_SID_INVALID = "ERR_SID_INVALID";
	public static final String ERRCODE_AUTH_REJECT = "ERRCODE_AUTH_REJECT";
	public static final String FAIL_SYS_HSF_TIMEOUT = "FAIL_SYS_HSF_TIMEOUT";
	public static final String ERR_BUTTERFLY_RELEASED = "ERR_BUTTERFLY_RELEASED";
	public static final String ERR_NETWORK_BROKEN = "ERR_NETWORK_BROKEN";
	public static final String ERR_UNKNOWN = "ERR_UNKNOWN";
}
