/*
 * Wraps two native public-key calls so that any Throwable, including a missing native library, is
 * reported through UserTrackReport instead of thrown; callers get null on failure.
 */
package com.taobao.securityjni.testrsa;

import com.taobao.securityjni.tools.RetObject;
import com.taobao.securityjni.usertrack.UserTrackReport;

public class SecurityTestCode {

	private static native RetObject getPublicKeyParse();
	
	public static RetObject getPublicKeyParseTest() {
		RetObject retm = null;
		try {
			retm = getPublicKeyParse();
		} catch (UnsatisfiedLinkError ep) {
			// retm is still null at this point, so the report text is the method name followed by
			// "null".
			UserTrackReport.ReportSecurityRuntimeInfo("getPublicKeyParse" + retm,ep);
		}  catch (Throwable ep) {
			UserTrackReport.ReportSecurityRuntimeInfo("getPublicKeyParse" + retm,ep);
		}
		
		return retm;
	}
	
	private static native RetObject getPublicKeyStatic();
	
	public static RetObject getPublicKeyTest() {
		RetObject retm = null;
		try {
			retm = getPublicKeyStatic();
		} catch (UnsatisfiedLinkError ep) {
			UserTrackReport.ReportSecurityRuntimeInfo("getPublicKeyStatic" + retm,ep);
		}  catch (Throwable ep) {
			UserTrackReport.ReportSecurityRuntimeInfo("getPublicKeyStatic" + retm,ep);
		}
		
		return retm;
	}
	
}
