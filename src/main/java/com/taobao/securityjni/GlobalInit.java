package com.taobao.securityjni;

import android.content.Context;

import com.taobao.securityjni.soversion.SoVersion;
import com.taobao.securityjni.usertrack.UserTrackReport;

/**
 * Start of the security module: loads its native library once. When the library is absent the
 * load error is reported and swallowed, so the start goes on; each native call then fails where
 * it is made, and its caller catches that.
 */
public class GlobalInit {
	/**
	 * Read and written only under the class lock.
	 */
	private static boolean libraryLoaded = false;

	public static void setEnableOutPutExpInfo(boolean enable) {
		UserTrackReport.setEnableOutPutExpInfo(enable);
	}

	public static void GlobalSecurityInitSync(Context context) {
		// A new instance each time; the load state is static, so every instance shares it.
		new GlobalInit().InitData(context);
	}

	/**
	 * A load that failed is tried again on the next call.
	 */
	public void InitData(Context context) {
		// The class lock makes concurrent starts load the library only once.
		synchronized (GlobalInit.class) {
			if (libraryLoaded) {
				return;
			}
			try {
				System.loadLibrary(SoVersion.SOFileName);
				libraryLoaded = true;
			} catch (UnsatisfiedLinkError e) {
				UserTrackReport.ReportSecurityRuntimeInfo("InitData", e);
			}
		}
	}
}
