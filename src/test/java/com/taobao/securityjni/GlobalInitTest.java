package com.taobao.securityjni;

import static org.junit.Assert.assertNull;

import com.taobao.securityjni.testrsa.SecurityTestCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalInitTest {

	// The security library is absent here: the start, as KakaApplication makes it, returns
	// normally, and a native call afterwards gives null instead of throwing.
	@Test
	public void startGoesOnWithoutTheNativeLibrary() {
		GlobalInit.setEnableOutPutExpInfo(true);
		GlobalInit.GlobalSecurityInitSync(RuntimeEnvironment.getApplication());

		assertNull(SecurityTestCode.getPublicKeyTest());
	}
}
