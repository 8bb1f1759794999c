package com.cyrarex.kaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrarex.kaka.catchme.CMDASqliteProvider;
import com.cyrarex.kaka.catchme.CMImgDownloader;
import com.cyrarex.kaka.catchme.butterflydetail.CMBusinessButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMJokeButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.StoreDetailMapViewActivity;
import com.cyrarex.kaka.catchme.flyButterflys.FlyButterProperties;
import com.cyrarex.kaka.catchme.flyButterflys.FlyDatePicker;
import com.cyrarex.kaka.catchme.flyButterflys.SourceUpdate;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMJokeModel;
import com.cyrarex.kaka.catchme.museum.notification.CMMuseumNotificationCenterActivity;
import com.cyrarex.kaka.location.LocationService;
import com.cyrarex.kaka.login.Login;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.device.PlatformTabHost;
import stubs.device.ShadowGLRenderingEngine;
import stubs.device.ShadowGLSurfaceView;
import stubs.device.SupportFragments;
import stubs.server.StandInServer;

/**
 * The catch game against the stand-in server: butterflies near the fix, a catch and its prize screen,
 * a catch that fails, and a place without butterflies; the message list and the flying settings. Each
 * test plays at its own place.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGLRenderingEngine.class, ShadowGLSurfaceView.class, PlatformTabHost.class, PlatformTabHost.Spec.class})
public class FlyActivityTest {
	private static StandInServer server;
	private Application app;
	private final List<ActivityController<FlyActivity>> games = new ArrayList<ActivityController<FlyActivity>>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start("src/test/resources/com/cyrarex/kaka/game-data.json");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Signed in through the app's auto-login (the server holds the user's token), as after a log-in. */
	@Before
	public void signIn() {
		// The catch banner's marquee animates for ever; frames run only as the clock is moved.
		ShadowChoreographer.setPaused(true);
		app = RuntimeEnvironment.getApplication();
		Login login = Login.getInstance(app);
		login.setUserId("1001");
		login.setUserName("tester");
		login.setNick("tester");
		login.setToken("tok-tester");
		assertTrue(login.syncAutoLogin(false).startsWith("sid"));
		// the app's singletons start anew with this test's application
		CMImgDownloader.getInstance().flushDownloader(false);
		// Destroy first, so init binds the service to this test's application.
		LocationService.getInstance().destroy();
		LocationService.getInstance().init(app, false);
		LocationService.getInstance().start();
	}

	@Test
	public void fromTheLauncherAnAimedButterflyIsCaughtAndItsPrizeShown() throws Exception {
		fix(30.2790, 120.1290);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A back camera must exist for the capture preview to start.
		ShadowCamera.addCameraInfo(0, back);
		SupportFragments.install(app);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity welcome = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.traffic_ok).performClick();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next(welcome)).setup();
		main.get().findViewById(R.id.main_navitem_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.get().findViewById(R.id.id_catch_butterfly).performClick();
		Intent game = next(main.get());
		// Pauses MainActivity as the game covers it.
		main.pause();
		final FlyActivity fly = open(game);
		// the scan screen's camera shows its preview here
		assertTrue(shadowOf(CaptureFragment.mCm.getCamera()).isPreviewing());
		View aim = aim(fly);

		aim.performClick();
		Intent started = next(fly);
		assertEquals(CMJokeButterflyDetailActivity.class.getName(), started.getComponent().getClassName());
		CMDASqliteProvider db = new CMDASqliteProvider(app);
		// 1001 is the signed-in user's id.
		ArrayList<CMButterflyModel> kept = db.getButterflyModels(1001, 31);
		db.compulsoryCloseCurrentDb();
		// The caught butterfly is kept locally with its prize.
		assertEquals(601, kept.get(0).id);
		assertEquals("Why is the bee always busy?", ((CMJokeModel) kept.get(0).lotteryModel).jokeContent);
		CMJokeButterflyDetailActivity prize = Robolectric.buildActivity(CMJokeButterflyDetailActivity.class, started).setup().get();
		assertEquals("Why is the bee always busy?", ((TextView) prize.findViewById(R.id.butterfly_detail_joke_content)).getText().toString());
		// its button sends the joke on
		assertEquals(app.getString(R.string.butterfly_detail_btn_share),
				((TextView) prize.findViewById(R.id.butterfly_detail_button_detail)).getText().toString());
	}

	/** A store butterfly's detail: its location shows the store on the map. */
	@Test
	public void caughtStoreButterflysLocationShowsTheStoreOnTheMap() throws Exception {
		SupportFragments.install(app);
		final FlyActivity fly = play(39.9087, 116.3975);
		View aim = aim(fly);
		aim.performClick();
		CMBusinessButterflyDetailActivity detail = Robolectric.buildActivity(CMBusinessButterflyDetailActivity.class, next(fly))
				.setup().get();
		detail.findViewById(R.id.butterfly_detail_business_location_icon).performClick();
		Intent map = next(detail);
		assertEquals(StoreDetailMapViewActivity.class.getName(), map.getComponent().getClassName());
		View screen = Robolectric.buildActivity(StoreDetailMapViewActivity.class, map).setup().get().getWindow().getDecorView();
		// the top bar and the map's marker name the store
		assertEquals(2, texts(screen, "Corner store"));
	}

	@Test
	public void failedCatchShowsTheMissAndSearchesAgain() throws Exception {
		// A place whose butterfly the server turns down once the phone has moved.
		final FlyActivity fly = play(31.2300, 121.4700);
		View aim = aim(fly);
		// a few seconds later the phone has moved away: the server turns the catch down
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Moving 0.07 degrees north is about 0.07 × 111 km ≈ 7.8 km away.
		fix(31.3000, 121.4700);
		// Counted before the catch, so the search that follows the miss shows as a new call.
		final int asked = server.calls("mtop.kaka.catchme.giveButterfly").size();

		aim.performClick();
		final TextView miss = (TextView) fly.findViewById(R.id.fly_activity_label_catch_unsuccess);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return miss.getVisibility() == View.VISIBLE;
			}
		});
		assertTrue(miss.getText().toString().startsWith(fly.getString(R.string.str_cm_catch_unsuccess_label_prefix)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.calls("mtop.kaka.catchme.giveButterfly").size() > asked;
			}
		});
		// The miss label is hidden again once the new search is sent.
		assertEquals(View.GONE, miss.getVisibility());
		assertEquals(null, shadowOf(fly).getNextStartedActivity());
	}

	/** A butterfly whose prize has no detail screen (type 6): the catch is a miss, and the game goes on. */
	@Test
	public void catchWithoutADetailScreenShowsTheMiss() throws Exception {
		// A place whose butterfly has prize type 6.
		final FlyActivity fly = play(23.1290, 113.2643);
		View aim = aim(fly);
		aim.performClick();
		final TextView miss = (TextView) fly.findViewById(R.id.fly_activity_label_catch_unsuccess);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return miss.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(null, shadowOf(fly).getNextStartedActivity());
	}

	/** The message list after a message is deleted: a tap opens the message shown in that row. */
	@Test
	public void messageTappedAfterADeleteOpensItsButterfly() throws Exception {
		CMMuseumNotificationCenterActivity messages = Robolectric.buildActivity(CMMuseumNotificationCenterActivity.class).setup().get();
		final ListView rows = (ListView) messages.findViewById(R.id.cm_museum_notification_center_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only message rows are counted, not header or footer views.
				return rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 2;
			}
		});
		rows.performItemClick(null, 0, 0);
		long first = next(messages).getLongExtra("bid", 0);
		// The menu info for position 0 deletes the first row.
		final AdapterView.AdapterContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		messages.onContextItemSelected(new RoboMenuItem() {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return row;
			}
		});
		rows.performItemClick(null, 0, 0);
		// The two messages are 605 and 606. After deleting the first, row 0 holds the other: if
		// first is 605, it is 606.
		assertEquals(605 + 606 - first, next(messages).getLongExtra("bid", 0));
	}

	/** Flying: a start picked after the chosen end moves the end a week past the start, into the next year if need be. */
	@Test
	public void startPickedAfterTheEndMovesTheEndAWeekOn() throws Exception {
		SupportFragments.install(app);
		fix(30.2790, 120.1290);
		Intent settings = new Intent(app, FlyButterProperties.class)
				.putExtra(FlyButterProperties.KEY_PROP, new FlyButterProperties.Properties())
				.putExtra(FlyButterProperties.KEY_CONFIG, SourceUpdate.getDefaultConfig(app));
		FlyButterProperties screen = Robolectric.buildActivity(FlyButterProperties.class, settings).setup().get();
		FlyDatePicker picker = (FlyDatePicker) screen.findViewById(R.id.datepicker);
		screen.findViewById(R.id.btn_setendtime).performClick();
		// The end is 2030-12-29. A start of 2030-12-31 lies after it, so the end becomes start + 7
		// days, 2031-01-07, crossing the year.
		picker.onSelect("2030-12-29 10:00:00");
		screen.findViewById(R.id.btn_setstarttime).performClick();
		picker.onSelect("2030-12-31 10:00:00");
		// finish sets the result intent that the shadow reads back.
		screen.finish();
		FlyButterProperties.Properties chosen = (FlyButterProperties.Properties) shadowOf(screen).getResultIntent()
				.getSerializableExtra(FlyButterProperties.KEY_PROP);
		assertEquals("2031-01-07 10:00:00", chosen.endTime);
	}

	@Test
	public void noButterflyNearSaysSo() throws Exception {
		play(22.5400, 114.0500);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.cm_label_no_butterfly_and_try), shadowOf(dialog).getMessage().toString());
	}

	/** Opens the game at (lat, lng). */
	private FlyActivity play(double lat, double lng) {
		fix(lat, lng);
		return open(new Intent(app, FlyActivity.class));
	}

	/** The game screens a test opened: they close with it, so that nothing of theirs reaches the next test. */
	@After
	public void closeGames() {
		// Every game a test opened is torn down, and the idle runs the work posted while closing.
		for (ActivityController<FlyActivity> game : games) {
			game.pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Shows the game with its camera preview and GL view on screen. */
	private FlyActivity open(Intent intent) {
		ActivityController<FlyActivity> game = Robolectric.buildActivity(FlyActivity.class, intent).setup();
		games.add(game);
		FlyActivity fly = game.get();
		// Robolectric creates no surfaces. Calling surfaceCreated and surfaceChanged by hand at
		// 360 × 640 starts the preview and GL view.
		for (int id : new int[] {R.id.fly_camera_preview, R.id.glCatchMeGLView}) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(fly.findViewById(id))).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, 0, 360, 640);
			}
		}
		return fly;
	}

	/** The game's aim, once a butterfly is in its sight. */
	private static View aim(FlyActivity fly) throws Exception {
		final View aim = fly.findViewById(R.id.fly_activity_sight_imageview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return aim.isEnabled();
			}
		});
		return aim;
	}

	private void fix(double lat, double lng) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
		// Idles so location listeners get the fix before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many text views below v show the text. */
	private static int texts(View v, String text) {
		int n = v instanceof TextView && text.equals(((TextView) v).getText().toString()) ? 1 : 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			n += texts(((ViewGroup) v).getChildAt(i), text);
		}
		return n;
	}

	/** The next screen that the activity starts. */
	private static Intent next(final Activity from) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent in place. The get below takes it, so the next call sees
				// the following start.
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(from).getNextStartedActivity();
	}

	/** Runs the app (its clock with real time) until the condition holds, for at most 20 s. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// 400 rounds of 50 ms, 20 s in all. Real sleep lets background threads work, and looper
		// time runs scheduled messages.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(condition.call());
	}
}
