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
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
	private static final String LOGO_PAGE = "/channel/act/etao/kaka_cokeactivity.html";
	private static final String LINK = "http://h5.m.taobao.com/poster/film.html";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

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
		String poster = poster(false);
		play(poster, "tap main_navitem_bar", "wait", "tap \"Poster\"", "wait", "frame " + poster,
				"tap view_posterscanning_hud_tapreceiver", "wait");
		assertEquals(1, server.calls("mtop.etao.kaka.poster.search").size());
		HistoryModel h = KakaDbAdapter.getInstance().getHistorys().get(0);
		assertEquals(12 + " Summer Film", h.type + " " + h.title);
		View link = null;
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
		play(poster(false), "tap main_navitem_bar", "wait", "tap \"Poster\"", "wait", "frame " + poster(true),
				"tap view_posterscanning_hud_tapreceiver", "wait");
		View popup = shown(R.id.layout_posterscanning_hud_failsemimodal);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals(1, server.calls("mtop.etao.kaka.poster.search").size());
		popup.performClick();
		assertEquals(View.INVISIBLE, popup.getVisibility());
		assertTrue(shown(R.id.view_posterscanning_hud_tapreceiver).isClickable());
	}

	@Test
	public void logoOpensItsPageWhoseBridgeOpensTheWebScreen() throws Exception {
		play(poster(false), "tap main_navitem_bar", "wait", "tap \"Logo\"", "wait", "frame " + logo(), "wait",
				"js webview.clickOnAndroid http://h5.m.taobao.com/logo/prize.html", "wait");
		WebView page = (WebView) find(R.id.webview);
		assertEquals("http://m.taobao.com" + LOGO_PAGE, shadowOf(page).getLastLoadedUrl());
		WebView prize = (WebView) find(R.id.webView);
		assertTrue(shadowOf(prize).getLastLoadedUrl().startsWith("http://h5.m.taobao.com/logo/prize.html?sid=&"));
	}

	@Test
	public void loginQrCodeWhileLoggedInIsConfirmed() throws Exception {
		// signed in at the start through the device's shared sign-on token
		RuntimeEnvironment.getApplication().getSharedPreferences("sso_login", 0).edit()
				.putString("ssoToken", "sso-shopper").putString("userName", "shopper").commit();
		play(poster(false), "frame " + qr("http://login.example/qr?token=pc-1"), "wait", "tap update_ok", "wait");
		assertEquals(Collections.singletonMap("pc-1", "shopper"), server.pcLogins());
	}

	/** From the launcher past the first-run dialogs, then the steps, on the example data with the poster. */
	private void play(String poster, String... steps) throws Exception {
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/example-data.json")),
				StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject content = new JsonObject();
		content.addProperty("imgId", "p1");
		content.addProperty("title", "Summer Film");
		JsonArray actions = new JsonArray();
		actions.add(action("back:", 0, 0, "http://img04.taobao.com/cm/poster-back.png"));
		actions.add(action("web:" + LINK, 100, 300, "http://img04.taobao.com/cm/poster-link.png"));
		actions.add(action("tit:Summer Film", 0, 568, null));
		content.add("actionList", actions);
		JsonObject card = new JsonObject();
		card.addProperty("cardNo", 1);
		card.add("content", content);
		JsonObject entry = new JsonObject();
		entry.addProperty("image", poster);
		entry.add("card", card);
		JsonArray posters = new JsonArray();
		posters.add(entry);
		data.add("posters", posters);
		data.getAsJsonObject("pages").addProperty(LOGO_PAGE, "<html><body>"
				+ "<a onclick=\"butterfly.clickOnAndroid('1')\">Catch</a>"
				+ "<a onclick=\"webview.clickOnAndroid('http://h5.m.taobao.com/logo/prize.html')\">Prize</a></body></html>");
		data.getAsJsonObject("pages").addProperty("/logo/prize.html", "<html><body>Prize</body></html>");
		File dataFile = dir.newFile("data.json");
		Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		server = StandInServer.start(dataFile.getPath());
		List<String> script = new ArrayList<String>(Arrays.asList("start", "wait", "tap traffic_ok", "wait",
				"tap button2", "tap update_cancel"));
		script.addAll(Arrays.asList(steps));
		File file = dir.newFile("modes.script");
		Files.write(file.toPath(), script, StandardCharsets.UTF_8);
		System.setProperty("device.script", file.getPath());
		Device.readScript();
		new Device().play();
	}

	private static JsonObject action(String action, int x, int y, String pic) {
		JsonObject a = new JsonObject();
		for (String key : new String[] {"cycle", "time", "delay"}) {
			a.addProperty(key, 0);
		}
		a.addProperty("x", x);
		a.addProperty("y", y);
		a.addProperty("action", action);
		if (pic != null) {
			JsonArray pics = new JsonArray();
			pics.add(pic);
			a.add("pics", pics);
		}
		return a;
	}

	/** A phone-sized poster: a sun over a red house on blue, or (other) grey stripes. */
	private String poster(boolean other) throws Exception {
		BufferedImage image = new BufferedImage(720, 1280, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(other ? Color.WHITE : new Color(0x1E3C78));
		g.fillRect(0, 0, 720, 1280);
		if (other) {
			g.setColor(Color.DARK_GRAY);
			for (int x = 0; x < 720; x += 180) {
				g.fillRect(x, 0, 90, 1280);
			}
		} else {
			g.setColor(Color.YELLOW);
			g.fillOval(420, 120, 240, 240);
			g.setColor(new Color(0xC83228));
			g.fillRect(120, 700, 360, 420);
		}
		g.dispose();
		return save(image);
	}

	/** A grey scene with the placeholder disc logo where the logo scan reads. */
	private String logo() throws Exception {
		BufferedImage image = new BufferedImage(720, 1280, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xF0F0F0));
		g.fillRect(0, 0, 720, 1280);
		g.setColor(new Color(0x202020));
		g.fillOval(90, 280, 540, 720);
		g.dispose();
		return save(image);
	}

	/** A phone-sized scene with the QR code of text in the middle. */
	private String qr(String text) throws Exception {
		BufferedImage image = new BufferedImage(720, 1280, BufferedImage.TYPE_INT_RGB);
		BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360);
		for (int y = 0; y < 1280; y++) {
			for (int x = 0; x < 720; x++) {
				boolean in = x >= 180 && x < 540 && y >= 460 && y < 820;
				image.setRGB(x, y, in && code.get(x - 180, y - 460) ? 0 : 0xFFFFFF);
			}
		}
		return save(image);
	}

	private String save(BufferedImage image) throws Exception {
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
		Collections.reverse(views);
		for (View v : views) {
			if (v.getId() == id && (v.isShown() || !shown)) {
				return v;
			}
		}
		throw new AssertionError("not shown: " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
	}
}
