package com.cyrarex.kaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import com.cyrarex.kaka.db.HistoryModel;
import com.cyrarex.kaka.db.KakaDbAdapter;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.posterscanning.KakaPosterScanningResActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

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
import stubs.device.DeviceWebView;
import stubs.device.PlatformTabHost;
import stubs.device.ShadowGLRenderingEngine;
import stubs.device.ShadowGLSurfaceView;
import stubs.server.StandInServer;

/**
 * The scan-mode drawer's modes from the launcher, through the device stand-in: a poster the server
 * knows opens its card and one it lacks shows the fail popup; a logo opens its page, whose bridge
 * opens the web screen; a computer's login QR code is confirmed after logging in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = {DeviceCamera.class, DeviceWebView.class,
		ShadowGLRenderingEngine.class, ShadowGLSurfaceView.class, PlatformTabHost.class, PlatformTabHost.Spec.class})
public class ScanModesTest {
	// Path of the logo's page; the test expects it loaded under the m.taobao.com host.
	private static final String LOGO_PAGE = "/channel/act/etao/kaka_cokeactivity.html";
	private static final String LINK = "http://h5.m.taobao.com/poster/film.html";
	// Picture fed to the camera as a frame; the server's data holds a poster for it.
	private static final String POSTER = "stubs/device/example-poster.png";

	// Holds the script's files and the generated QR images; JUnit deletes it after each test.
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	// Set by play.
	private StandInServer server;

	@After
	public void stop() throws Exception {
		Device.stopServer();
		server.stop();
		Field login = Login.class.getDeclaredField("login");
		login.setAccessible(true);
		login.set(null, null);
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void posterTheServerKnowsOpensItsCardWithItsLink() throws Exception {
		play("tap main_navitem_bar", "wait", "tap \"Poster\"", "wait", "frame " + POSTER,
				"tap view_posterscanning_hud_tapreceiver", "wait");
		// One search request for the single tap on the receiver.
		assertEquals(1, server.calls("mtop.etao.kaka.poster.search").size());
		HistoryModel h = KakaDbAdapter.getInstance().getHistorys().get(0);
		// Type and title are joined so one assertion checks both fields of the newest history
		// entry.
		assertEquals("12 夏日电影", h.type + " " + h.title);
		View link = null;
		// all lists bottom window first, so keeping the last clickable action button leaves the
		// topmost one.
		for (View v : all()) {
			link = v instanceof KakaPosterScanningResActivity.KakaScanningActionButton && v.isClickable() ? v : link;
		}
		link.performClick();
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(LINK, web.getStringExtra("url"));
	}

	@Test
	public void posterItLacksShowsTheFailPopupUntilTapped() throws Exception {
		play("tap main_navitem_bar", "wait", "tap \"Poster\"", "wait", "frame stubs/device/example-barcode.png",
				"tap view_posterscanning_hud_tapreceiver", "wait");
		// shown skips hidden views, so this finds the popup only if it is actually displayed.
		View popup = shown(R.id.layout_posterscanning_hud_failsemimodal);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals(1, server.calls("mtop.etao.kaka.poster.search").size());
		popup.performClick();
		// Tapping the popup hides it with INVISIBLE, not GONE, and the tap receiver becomes
		// clickable again.
		assertEquals(View.INVISIBLE, popup.getVisibility());
		assertTrue(shown(R.id.view_posterscanning_hud_tapreceiver).isClickable());
	}

	@Test
	public void logoOpensItsPageWhoseBridgeOpensTheWebScreen() throws Exception {
		play("tap main_navitem_bar", "wait", "tap \"Logo\"", "wait", "frame stubs/device/example-logo.png", "wait",
				"js webview.clickOnAndroid http://h5.m.taobao.com/logo/prize.html", "wait");
		// find also accepts views that are no longer shown, since the logo page sits behind the
		// web screen its bridge opened; webview and webView are distinct ids, one on each screen.
		WebView page = (WebView) find(R.id.webview);
		assertEquals("http://m.taobao.com" + LOGO_PAGE, shadowOf(page).getLastLoadedUrl());
		WebView prize = (WebView) find(R.id.webView);
		// Only the prefix is fixed: the sid parameter is empty here and further parameters follow
		// it.
		assertTrue(shadowOf(prize).getLastLoadedUrl().startsWith("http://h5.m.taobao.com/logo/prize.html?sid=&"));
	}

	@Test
	public void loginQrCodeWhileLoggedInIsConfirmed() throws Exception {
		// signed in at the start through the device's shared sign-on token
		RuntimeEnvironment.getApplication().getSharedPreferences("sso_login", 0).edit()
				.putString("ssoToken", "sso-shopper").putString("userName", "shopper").commit();
		// Runs on the launcher's scanner: the QR frame is read, then update_ok confirms the PC
		// login.
		play("frame " + qr("http://login.example/qr?token=pc-1"), "wait", "tap update_ok", "wait");
		// Maps the token taken from the QR link to the user signed in through the stored sign-on
		// token.
		assertEquals(Collections.singletonMap("pc-1", "shopper"), server.pcLogins());
	}

	/** From the launcher past the first-run dialogs, then the steps, on the example data. */
	private void play(String... steps) throws Exception {
		server = StandInServer.start("stubs/server/example-data.json");
		// Shared prefix: launch, then dismiss each first-run dialog in turn before the test's own
		// steps.
		List<String> script = new ArrayList<String>(Arrays.asList("start", "wait", "tap traffic_ok", "wait",
				"tap button2", "tap update_cancel"));
		script.addAll(Arrays.asList(steps));
		DeviceScript.play(dir, new Device(), script);
	}

	/** A phone-sized scene with the QR code of text in the middle. */
	private String qr(String text) throws Exception {
		// 720 × 1280 px matches the 360 × 640 dp configuration at xhdpi, which is 2 px per dp.
		BufferedImage image = new BufferedImage(720, 1280, BufferedImage.TYPE_INT_RGB);
		BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360);
		for (int y = 0; y < 1280; y++) {
			for (int x = 0; x < 720; x++) {
				// The 360-pixel code is centred: (720 − 360) / 2 = 180 and (1280 − 360) / 2 = 460,
				// so it covers x 180–539 and y 460–819.
				boolean in = x >= 180 && x < 540 && y >= 460 && y < 820;
				// Set modules become black pixels and everything else white; the offsets map scene
				// pixels back into the matrix.
				image.setRGB(x, y, in && code.get(x - 180, y - 460) ? 0 : 0xFFFFFF);
			}
		}
		return save(image);
	}

	private String save(BufferedImage image) throws Exception {
		// A new uniquely named file for each image, so several images never collide.
		File file = dir.newFile();
		ImageIO.write(image, "png", file);
		return file.getPath();
	}

	/** Every view of every window, bottom window first. */
	private static List<View> all() {
		List<View> out = new ArrayList<View>();
		for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
			add(w, out);
		}
		return out;
	}

	private static void add(View v, List<View> out) {
		// Depth-first, each parent before its children, so later siblings and their subtrees come
		// after earlier ones.
		out.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			add(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** The topmost shown view with that id. */
	private static View shown(int id) {
		return find(id, true);
	}

	/** The topmost view with that id, of a screen in front or behind. */
	private static View find(int id) {
		return find(id, false);
	}

	private static View find(int id, boolean shown) {
		List<View> views = all();
		// Reversing puts the top window first and, within a window, views drawn later ahead of
		// earlier ones, so the first match is the topmost.
		Collections.reverse(views);
		for (View v : views) {
			// With shown false, a hidden view of a screen behind the front one is accepted too.
			if (v.getId() == id && (v.isShown() || !shown)) {
				return v;
			}
		}
		// The error names the id's resource entry rather than its number.
		throw new AssertionError("not shown: " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
	}
}
