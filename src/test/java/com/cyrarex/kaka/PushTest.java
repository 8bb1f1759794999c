package com.cyrarex.kaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.taobao.agoo.client.AgooConstants;
import android.taobao.agoo.client.AgooRegistrar;
import android.taobao.agoo.service.AgooService;

import com.cyrarex.kaka.mtop.KakaApiProcesser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String PULL_ACTION = "action_start_pull_msg:";
	private final TimeZone zone = TimeZone.getDefault();
	private Application app;
	private StandInServer server;
	private ServiceController<AgooService> agoo;
	private final List<String> handled = new ArrayList<String>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The phone's clock shows noon, inside the hours the app lets the push service work.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		TimeZone.setDefault(new SimpleTimeZone(12 * 3600000 - (int) (System.currentTimeMillis() % 86400000), "noon"));
	}

	@After
	public void tearDown() {
		if (agoo != null) {
			agoo.destroy();
		}
		if (server != null) {
			server.stop();
		}
		TimeZone.setDefault(zone);
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void registrationPullsMessageIntoNotificationOpeningLauncher() throws Exception {
		server = StandInServer.start("src/test/resources/com/cyrarex/kaka/push-data.json");
		// A new AppLifecycle, as in a process that starts (an earlier test's screens may have made one).
		Field instance = AppLifecycle.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		AppLifecycle.getInstance().initASync();
		AppLifecycle.getInstance().initSync();
		run(() -> handled.contains(AgooConstants.INTENT_FROM_AGOO_REGISTRATION_CALLBACK));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(pullAlarm(alarms));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		run(() -> !shadowOf(nm).getAllNotifications().isEmpty());

		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("新品上架", String.valueOf(shadowOf(n).getContentTitle()));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
				open.getComponent());
		assertEquals("扫一扫看看今天的新品", open.getStringExtra("notification_content"));
	}

	@Test
	public void configModeChoosesLongPollOrPull() throws Exception {
		server = StandInServer.start("src/test/resources/com/cyrarex/kaka/push-none.json");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		register("0");
		run(() -> !server.calls("mtop.push.msg.neww").isEmpty());
		assertEquals("long", server.calls("mtop.push.msg.neww").get(0).arg("polling_mode"));
		assertNull(pullAlarm(alarms));
		agoo.destroy();
		agoo = null;

		register("1");
		run(() -> pullAlarm(alarms) != null);
		assertEquals(1, server.calls("mtop.push.msg.neww").size());
	}

	/** Registers as AppLifecycle does, app_background "1" in the background (pull), "0" in front (long poll). */
	private void register(String background) {
		HashMap<String, String> config = new HashMap<String, String>();
		config.put("start_time", "32400");
		config.put("end_time", "75600");
		config.put("app_background", background);
		config.put("device_id", "dev-mode");
		AgooRegistrar.register(app, KakaApiProcesser.MTOP_APPKEY, "1.0", config);
	}

	private static ShadowAlarmManager.ScheduledAlarm pullAlarm(ShadowAlarmManager alarms) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			String action = shadowOf(a.operation).getSavedIntent().getAction();
			if (action != null && action.startsWith(PULL_ACTION)) {
				return a;
			}
		}
		return null;
	}

	/** Plays the phone (main looper, the services the app starts) until done holds, at most 10 s. */
	private void run(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				if (name.equals(AgooIntentService.class.getName())) {
					handled.add(intent.getAction());
					Robolectric.buildIntentService(AgooIntentService.class, intent).create().handleIntent().destroy();
				} else if (name.equals(AgooService.class.getName())) {
					if (agoo == null) {
						agoo = Robolectric.buildService(AgooService.class, intent).create();
					}
					agoo.withIntent(intent).startCommand(0, 1);
				}
			}
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}
}
