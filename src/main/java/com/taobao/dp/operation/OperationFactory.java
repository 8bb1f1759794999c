/*
 * Maps operator names to Operation instances, and resolves the device field names used by operand
 * tokens. Device information is loaded into a static cache on the first field lookup and reused
 * after that. The uuid field is read from SecurityTokenService instead of the cache. Unknown names
 * give null from both methods.
 */
package com.taobao.dp.operation;

import com.taobao.dp.bean.DeviceInfo;
import com.taobao.dp.identity.DeviceIdentity;
import com.taobao.dp.token.SecurityTokenService;

public final class OperationFactory {

	/**
	 * Names are matched case-sensitively with equals, so "Cat" matches and "cat" does not. These
	 * fields are public and non-final, and the evaluator compares against them too, so changing
	 * one changes both.
	 */
	public static String CAT = "Cat";
	public static String MIX = "Mix";
	public static String SHIFT = "Shift";
	public static String REVERSE = "reverse";
	public static String AES = "aes";
	public static String DES = "des";
	public static String SUB = "Sub";
	public static String GET_HARD_INFO = "GetHardInfo";
	
    /**
     * Set on the first getDeviceField call that gets non-null information, and shared by every
     * later lookup.
     */
    static DeviceInfo deviceInfo = null;
	
	public static Operation create(String operation){
		if(operation.equals(CAT)){
			return new InsertOperation();
		}else if (operation.equals(MIX)) {
			return new MixOperation();
		}else if (operation.equals(SHIFT)) {
			return new ShiftOperation();
		}else if (operation.equals(REVERSE)) {
			return new ReverseOperation();
		}else if (operation.equals(AES)) {
			return new AesOperation();
		}else if (operation.equals(DES)) {
			return new DesOperation();
		}else if (operation.equals(SUB)) {
			return new SubOperation();
		}else if (operation.equals(GET_HARD_INFO)) {
			return new DeviceInfoOperation();
		}else if ("MD5、SHA1、SHA256、SHA384、SHA512".contains(operation)) {
			return new DigestOperation();
		}
		// An OperationRunner built for an unknown name holds null and fails when it is run.
		return null;
	}
	
	public static String getDeviceField(String field){
		// If getDeviceInfo returns null, the cache stays empty, so the next call tries again, and
		// the getter calls below throw and are caught.
		if (deviceInfo == null) {
			DeviceIdentity identity = new DeviceIdentity(SecurityTokenService.context);
			deviceInfo = identity.getDeviceInfo();
		}
		try {
			if (field.equals("wifi")) {
				return deviceInfo.getWifi();
			} else if (field.equals("uuid")) {
				return SecurityTokenService.uuid;
			} else if (field.equals("aid")) {
				return deviceInfo.getAid();
			} else if (field.equals("imei")) {
				return deviceInfo.getImei();
			} else if (field.equals("imsi")) {
				return deviceInfo.getImsi();
			} else if (field.equals("phone")) {
				return deviceInfo.getPhone();
			} else if (field.equals("os")) {
				return deviceInfo.getOs();
			} else if (field.equals("resolution")) {
				return deviceInfo.getResolution();
			} else if (field.equals("bluetooth")) {
				return deviceInfo.getBluetooth();
			} else if (field.equals("sim")) {
				return deviceInfo.getSim();
			} else if (field.equals("serial")) {
				return deviceInfo.getSerial();
			} else if (field.equals("sd")) {
				return deviceInfo.getSd();
			} else if (field.equals("cpu")) {
				return deviceInfo.getCpu();
			} else if (field.equals("freq")) {
				return deviceInfo.getFreq();
			} else if (field.equals("ram")) {
				return deviceInfo.getRam();
			} else if (field.equals("storage")) {
				return deviceInfo.getStorage();
			} else if (field.equals("model")) {
				return deviceInfo.getModel();
			}else if(field.equals("utdid")){
				return deviceInfo.getUtdid();
			}
		} catch (Exception e) {
			// Getter failures are printed and fall through to null, as unknown field names do; the
			// evaluator turns that null into "".
			e.printStackTrace();
		}
		return null;
	}
	
}
