/*
 * Drives a full launch in Robolectric against a local server loaded from a JSON data file: the
 * launcher intent's WelcomeActivity, its traffic prompt, then MainActivity with its three tab
 * buttons. Before each test, reflection clears AppLifecycle.sInstance and sets
 * KakaApplication.mServerBaseTime to -1. This stops statics left by earlier tests in the same
 * sandbox from making the start look already done. After each test, the default uncaught-exception
 * handler is removed. The test then polls until the start's background requests have reached the
 * server, and counts them there.
 */
package com.cyrarex.kaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TabHost;

import com.cyrarex.kaka.decode.KakaScanEngine;
import com.cyrarex.kaka.util.Utils;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.device.PlatformTabHost;
import stubs.device.SupportFragments;
import stubs.server.StandInServer;

@Config(shadows = {PlatformTabHost.class, PlatformTabHost.Spec.class})
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start("stubs/server/example-data.json");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** A fresh process, as at a launcher start: the sandbox keeps statics of tests before. */
	@Before
	public void freshProcess() throws Exception {
		set(AppLifecycle.class, "sInstance", null);
		set(KakaApplication.class, "mServerBaseTime", -1L);
	}

	// Writes a static field whatever its visibility; the null receiver means it works only for
	// static fields.
	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	@After
	public void resetCrashHandler() {
		// Clearing it keeps a handler set during this test from staying in place for later tests
		// in the same JVM.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/**
	 * From the launcher, through the traffic prompt, MainActivity shows the capture tab and the
	 * history and more buttons show theirs. The start loads the logo data, registers the device
	 * once (and marks first use done) and asks the server time.
	 */
	@Test
	public void launcherShowsCaptureTabThenHistoryAndMore() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SupportFragments.install(app);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		DialogFragment prompt = (DialogFragment) welcome.getSupportFragmentManager().findFragmentByTag("dialog");
		// The prompt is looked up by its fragment tag "dialog"; pressing its OK button lets the
		// welcome screen go on.
		prompt.getView().findViewById(R.id.traffic_ok).performClick();
		// Moves the main looper's clock 600 ms ahead, so posted work due within that time runs
		// before the started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class, next).setup();
		MainActivity main = started.get();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// The capture tab is index 1 and is shown first; tab1 and tab3 are the contents that the
		// mine and more buttons switch to.
		assertEquals(1, tabs.getCurrentTab());
		assertTrue(main.findViewById(R.id.tab2).isShown());
		assertFalse(main.findViewById(R.id.tab1).isShown());
		main.findViewById(R.id.main_navitem_mine).performClick();
		assertTrue(main.findViewById(R.id.tab1).isShown());
		assertFalse(main.findViewById(R.id.tab2).isShown());
		main.findViewById(R.id.main_navitem_more).performClick();
		assertTrue(main.findViewById(R.id.tab3).isShown());
		assertFalse(main.findViewById(R.id.tab1).isShown());

		// The scan engine's flag shows that the logo data was loaded during the start.
		assertTrue(KakaScanEngine.mIsEngineLoaded);
		// Registration and the timestamp request finish asynchronously. Each turn therefore sleeps
		// 20 ms of real time and then drains the main looper, for at most 500 turns (about 10 s).
		// It stops once first use is marked done and a timestamp call has arrived.
		for (int i = 0; i < 500 && (Utils.isFirstUse() || server.calls("mtop.common.getTimestamp").isEmpty()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Exactly one registration and one timestamp call: a start must not repeat either of them.
		assertEquals(1, server.calls("mtop.etao.kaka.app.active").size());
		assertFalse(Utils.isFirstUse());
		assertEquals(1, server.calls("mtop.common.getTimestamp").size());
		// the app closes: its location updates stop
		started.pause().stop().destroy();
	}
}
