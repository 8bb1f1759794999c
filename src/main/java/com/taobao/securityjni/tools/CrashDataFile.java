/*
 * Uploads the securityCrash file, passing the same name as both file path and report tag.
 */
package com.taobao.securityjni.tools;

public class CrashDataFile {
	private static final String FILE_NAME = "securityCrash";
	private static final String SecurityUpLoadCrash = FILE_NAME;
	
	public static void SecurityUpLoadException(){
		RecvInfoUpdate.SecurityUpLoadInfo(SecurityUpLoadCrash, FILE_NAME);
	}

}
