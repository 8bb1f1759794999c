/*
 * Checks parcel-number scans end to end, reusing HistoryTest's play, scene, screens and view. A
 * CODE_128 scene with the number is scanned and a company is chosen by its label. The test then
 * compares the recorded activity names and the shown texts. screens is registered before play so
 * that the launch activities are captured. Each test ends by clearing the Login singleton's
 * session and stopping the server.
 */
package com.cyrarex.kaka;

import static com.cyrarex.kaka.HistoryTest.play;
import static com.cyrarex.kaka.HistoryTest.scene;
import static com.cyrarex.kaka.HistoryTest.screens;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.cyrarex.kaka.login.Login;
import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.device.Device;
import stubs.device.DeviceCamera;
import stubs.device.PlatformTabHost;
import stubs.device.ShadowGLRenderingEngine;

/** A parcel number from the launcher: its companies, the trace, and an order of the signed-in buyer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = {DeviceCamera.class, ShadowGLRenderingEngine.class,
		PlatformTabHost.class, PlatformTabHost.Spec.class})
public class ParcelTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@After
	public void stop() {
		// The second test signs in, and this keeps that session from reaching later tests.
		Login.getInstance(RuntimeEnvironment.getApplication()).cleanSID();
		Device.stopServer();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** Scanned, then again from the history tab: a company without orders shows the trace. */
	@Test
	public void parcelShowsItsTraceFromScanAndFromHistory() throws Exception {
		List<String> screens = screens();
		// Scans the number, opens one company's trace and goes back. It then reopens the same scan
		// from history row 0 and taps the same company.
		play(dir, "frame " + scene(dir, "1200000000002", BarcodeFormat.CODE_128), "wait", "tap \"圆通\"", "wait",
				"back", "wait", "tap main_navitem_mine", "wait", "row his_listview 0", "wait", "tap \"圆通\"", "wait");
		// ExpressActivity appears twice: once from the scan and once from the history row.
		assertEquals(Arrays.asList("WelcomeActivity", "MainActivity", "ExpressActivity", "ExpressActivity"), screens);
		assertEquals("1200000000002", text(R.id.activity_express_no));
		assertEquals("已揽件", text(R.id.express_listitem_statusdesc));
	}

	/** An order's company asks for sign-in first; once signed in, the order is shown. */
	@Test
	public void orderAsksForSignInThenShowsTheOrder() throws Exception {
		List<String> screens = screens();
		// Choosing the other company leads to sign-in, and after logging in as tester the order
		// screen opens.
		play(dir, "frame " + scene(dir, "1200000000002", BarcodeFormat.CODE_128), "wait", "tap \"申通\"", "wait",
				"type editText_login_username tester", "type editText_login_password secret1", "tap \"Log in\"",
				"wait 8");
		// LoginActivity comes before ExpressOrderActivity, which shows that sign-in was asked for
		// first.
		assertEquals(Arrays.asList("WelcomeActivity", "MainActivity", "LoginActivity", "ExpressOrderActivity"), screens);
		assertEquals("店B", text(R.id.txt_shopname));
		assertEquals("矿泉水 550ml", text(R.id.txt_title));
	}

	private static String text(int id) {
		// Throws a NullPointerException if no window has the id.
		return ((TextView) HistoryTest.view(id)).getText().toString();
	}
}
