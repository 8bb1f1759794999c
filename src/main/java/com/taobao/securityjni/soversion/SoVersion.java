/*
 * Holds constants naming a native library file and its version; SOFile concatenates to
 * libSSECeg-1.0.7.so.
 */
package com.taobao.securityjni.soversion;

public class SoVersion {

	public static final String SOFileLib = "lib";
	public static final String SOFileName = "SSECeg-1.0.7";
	public static final String SOVersion = "1.0.7";
	public static final String SOFileSuffix = ".so";
	public static final String SOFile = SOFileLib + SOFileName + SOFileSuffix;
	/**
	 * Four 64-character lowercase hex strings.
	 */
	public static final String[] Sha256DigestFinal = {"7a03b0e38a0fd72164cc211b6ea5bbc6ade32b507acd97e4d933dc09b921e2bc",
													  "aeb3560d8f5cc3af0f4fde2bd48b02178b303c6f8e77a786e6a3d01401902d4e",
													  "ee47ecff13a4303b2069de85aa2e93fd79f0342735ce0a82f2f9955ae22ac1a9",
													  "bdaa6e3d1402c433a1abb7e46dc972863578a37349ae02242dd71351fcf2a36e"};

}
