package com.cyrarex.kaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.cyrarex.kaka.catchme.CMImgDownloader;
import com.cyrarex.kaka.location.LocationService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.device.Device;
import stubs.device.DeviceCamera;
import stubs.device.PlatformTabHost;
import stubs.device.ShadowGLRenderingEngine;
import stubs.device.ShadowGLSurfaceView;
import stubs.server.StandInServer;

/**
 * The game's museum and flying one's own butterflies, through the device stand-in on the example data: tester
 * signs in from the launcher's more tab and plays at the data's butterflies.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = {DeviceCamera.class, ShadowGLRenderingEngine.class,
		ShadowGLSurfaceView.class, PlatformTabHost.class, PlatformTabHost.Spec.class})
public class MuseumTest {
	private static final String PICTURE = "stubs/device/example-barcode.png";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private StandInServer server;

	/** The app's singletons start anew with this test's application, and stop with it. */
	@Before
	@After
	public void freshSingletons() {
		// Runs both before and after each test, so neither test sees singletons bound to another
		// test's application.
		CMImgDownloader.getInstance().flushDownloader(false);
		LocationService.getInstance().destroy();
	}

	@After
	public void stop() {
		// Every test calls play, which sets server.
		server.stop();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void museumShowsTheCatchAndOpensItOnceTheLogIsFetched() throws Exception {
		// The museum is opened twice after the sight screen. The catch log must still be fetched
		// only once.
		play("tap fly_activity_sight_imageview", "wait 8", "back", "wait 8",
				"tap fly_activity_btn_museum", "wait 8", "back", "wait 8",
				"tap fly_activity_btn_museum", "wait 8", "tap cm_museum_butterfly_slot_btn", "wait 4");
		// the red packet butterfly caught, shown from the museum's first slot
		assertEquals("金色蝴蝶", shown(R.id.butterfly_detail_bonus_title));
		// the catch log is fetched once for the user, then the museum reads what it kept
		assertEquals(1, server.calls("mtop.kaka.catchme.getPersonalCatchLog").size());
	}

	@Test
	public void flownButterflyReachesTheServerWithItsUploadedPictures() throws Exception {
		play("tap fly_activity_btn_personal_butterfly", "wait 8", "tap personal_click", "wait",
				"tap \"Choose from gallery\"", "wait", "pick " + PICTURE, "wait 5",
				"type fly_edit Catch me if you can", "tap btn_fly", "wait 10");
		// three butterflies: the count the settings page prefers
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fly_fly_success).replace("%d", "3"),
				ShadowToast.getTextOfLatestToast());
		List<StandInServer.Call> flown = server.calls("mtop.msp.butterfly.genPrivate");
		assertEquals(1, flown.size());
		// The butterfly is sent as one JSON string argument.
		JsonObject butterfly = JsonParser.parseString(flown.get(0).arg("butterfly")).getAsJsonObject();
		assertEquals("Catch me if you can", butterfly.get("butterflyDesc").getAsString());
		// The total arrives as a string, not a number.
		assertEquals("3", butterfly.get("butterflyTotal").getAsString());
		// Taken from the "location" step given before start.
		assertEquals(30.2790, butterfly.get("lat").getAsDouble(), 1e-6);
		// the photo and the butterfly made from it are the two files uploaded, as the server keeps them
		List<StandInServer.Call> uploads = server.calls("com.taobao.mtop.uploadFile");
		assertEquals(2, uploads.size());
		List<String> urls = Arrays.asList(butterfly.get("imageUrl").getAsString(), butterfly.get("butterflyUrl").getAsString());
		// Each uploaded file must equal the bytes behind one of the two URLs, in either order.
		for (StandInServer.Call upload : uploads) {
			boolean sent = false;
			for (String url : urls) {
				try (InputStream in = new URL(url).openStream()) {
					sent |= Arrays.equals(upload.files.get("file"), readAll(in));
				}
			}
			assertTrue(sent);
		}
	}

	/** From the launcher past the first-run dialogs, signed in as tester in the game, then the steps. */
	private void play(String... steps) throws Exception {
		server = StandInServer.start("stubs/server/example-data.json");
		// The location is set before "start" so the app sees it from the beginning. update_cancel
		// closes the example data's newer-version dialog. button1 is the game's prompt to sign in.
		List<String> script = new ArrayList<String>(Arrays.asList("location 30.2790 120.1290",
				"start", "wait", "tap traffic_ok", "wait", "tap button2", "tap update_cancel",
				"tap main_navitem_more", "wait", "tap id_catch_butterfly", "wait", "tap button1", "wait",
				"type editText_login_username tester", "type editText_login_password secret1", "tap \"Log in\"", "wait 8"));
		script.addAll(Arrays.asList(steps));
		DeviceScript.play(dir, new Device(), script);
	}

	/** The text of the shown view with that id, on any screen. */
	private static String shown(int id) {
		String text = null;
		for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
			View v = w.findViewById(id);
			// Only shown views count, and the last one found wins. The result is null when none is
			// shown.
			text = v != null && v.isShown() ? ((TextView) v).getText().toString() : text;
		}
		return text;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
