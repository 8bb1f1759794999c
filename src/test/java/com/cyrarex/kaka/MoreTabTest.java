package com.cyrarex.kaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.privilege.Member;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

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
import stubs.server.StandInServer;

/**
 * The more tab from the launcher, through the device stand-in: password login and logout, the
 * check code after a wrong password, feedback with a photo and as text, the update check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = {DeviceCamera.class, ShadowGLRenderingEngine.class,
		PlatformTabHost.class, PlatformTabHost.Spec.class})
public class MoreTabTest {
	// Read by StandInServer.start, which serves this data to the app.
	private static final String EXAMPLE = "stubs/server/example-data.json";
	// The wait of 8 leaves time for the login round trip and the member card sync.
	private static final String[] LOGIN_TESTER = {"tap main_navitem_more", "wait", "tap id_more_account", "wait",
			"type editText_login_username tester", "type editText_login_password secret1", "tap \"Log in\"", "wait 8"};

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;

	/** Sign-in and member card anew: their singletons keep the storage of an earlier test's application. */
	@Before
	public void signedOut() throws Exception {
		// The static fields are looked up by name, so renaming them in Login or Member makes this
		// throw NoSuchFieldException.
		for (Class<?> type : new Class<?>[] {Login.class, Member.class}) {
			Field f = type.getDeclaredField(type == Login.class ? "login" : "member");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@After
	public void stop() {
		// Every test here calls play, which sets server.
		server.stop();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** Login shows the user and syncs the member card; logout drops the session and the auto-login token. */
	@Test
	public void loginShowsUserThenLogoutSignsOut() throws Exception {
		List<String> steps = new ArrayList<String>(Arrays.asList(LOGIN_TESTER));
		// A second tap on the account while signed in brings the logout dialog, and btn_ok
		// confirms it.
		steps.addAll(Arrays.asList("tap id_more_account", "wait", "tap btn_ok", "wait 5"));
		play(EXAMPLE, true, steps.toArray(new String[0]));
		// The card number synced at login stays after logout.
		assertEquals("880001", Member.getInstance(app).getCardNo());
		TextView account = (TextView) view(R.id.tvAccount);
		assertEquals("tester", account.getText().toString());
		// After logout the name is still in the view, only hidden.
		assertEquals(View.INVISIBLE, account.getVisibility());
		assertEquals(app.getString(R.string.not_login), ((TextView) view(R.id.loginStatus)).getText().toString());
		// Logout clears the session id and also switches auto-login off.
		assertNull(Login.getInstance(app).getSid());
		assertFalse(Login.getInstance(app).isAutoLogin());
	}

	/** An empty name is refused; a wrong password brings the check code, sent with the right password. */
	@Test
	public void wrongPasswordAsksForCheckCode() throws Exception {
		// The first "Log in" has empty fields. The second uses a wrong password, which brings the
		// check code field. The third sends the code with the right password.
		play(EXAMPLE, true, "tap main_navitem_more", "wait", "tap id_more_account", "wait", "tap \"Log in\"",
				"type editText_login_username tester", "type editText_login_password wrong", "tap \"Log in\"", "wait 5",
				"type edtAuthCode 4821", "type editText_login_password secret1", "tap \"Log in\"", "wait 8");
		assertTrue(ShadowToast.showedToast(app.getString(R.string.login_username_password_warning)));
		assertTrue(ShadowToast.showedToast("用户名或密码错误"));
		List<StandInServer.Call> logins = server.calls("com.taobao.client.sys.login");
		// Only two calls: the empty-name attempt is refused before anything is sent.
		assertEquals(2, logins.size());
		assertEquals("4821", logins.get(1).arg("checkCode"));
		// The code id comes from the check code the server issued, so it must not be empty.
		assertFalse(logins.get(1).arg("checkCodeId").isEmpty());
		assertEquals("tester", ((TextView) view(R.id.tvAccount)).getText().toString());
		assertNotNull(Login.getInstance(app).getSid());
	}

	/**
	 * A photo feedback signed out asks for login first (a new member gets a card), then the picture is
	 * uploaded and sent; text feedback goes through its screen. The server keeps both with the user.
	 */
	@Test
	public void feedbackWithPhotoAndTextIsKeptWithUser() throws Exception {
		// Choosing photo feedback while signed out leads to login first. The picture is picked
		// only after that.
		play(EXAMPLE, true, "tap main_navitem_more", "wait", "tap id_feedback", "wait", "tap \"Feedback with a photo\"",
				"wait", "type editText_login_username shopper", "type editText_login_password pass22", "tap \"Log in\"",
				"wait 8", "pick stubs/device/example-barcode.png", "wait 8",
				"tap id_feedback", "wait", "tap \"Text feedback\"", "wait", "type fly_edit the app is nice",
				"tap btn_feedback", "wait 5");
		List<JsonObject> kept = server.feedbacks();
		assertEquals(2, kept.size());
		assertEquals("shopper", kept.get(0).get("user").getAsString());
		BufferedImage photo = ImageIO.read(new URL(kept.get(0).get("picture").getAsString()));
		// The upload is scaled down below 720 px wide, but it keeps the 1280 / 720 ≈ 1.78
		// height-to-width ratio within 0.05.
		assertTrue(photo.getWidth() < 720);
		assertEquals(1280.0 / 720, (double) photo.getHeight() / photo.getWidth(), 0.05);
		assertEquals("shopper", kept.get(1).get("user").getAsString());
		// Only the start is checked, since the kept content may carry more after the typed text.
		assertTrue(kept.get(1).get("content").getAsString().startsWith("the app is nice"));
		// shopper is new to the data, so a member card is added exactly once.
		assertEquals(1, server.calls("mtop.etao.kaka.member.add").size());
	}

	/** A newer version shows its dialog (the start's one was put off, and that version is kept). */
	@Test
	public void updateCheckShowsNewerVersion() throws Exception {
		play(EXAMPLE, true, "tap main_navitem_more", "wait", "tap id_update", "wait 5");
		// The start's update dialog, put off with update_cancel, still stored the newer code of
		// 200.
		assertEquals(200, app.getSharedPreferences("version", 0).getInt("versioncode", 0));
		assertEquals(View.VISIBLE, view(R.id.new_version).getVisibility());
		assertTrue(((TextView) view(R.id.update_new_version)).getText().toString().contains("2.0.0"));
	}

	/** The same version as the app's says it is the latest. */
	@Test
	public void updateCheckSameVersionIsLatest() throws Exception {
		File data = dir.newFile("same.json");
		// newest equals the app's own version code, so no update is offered and versioncode stays
		// 1.
		Files.write(data.toPath(), "{\"update\": {\"newest\": 1, \"latestVersionName\": \"1.0\", \"oldest\": 1, \"url\": \"http://www.cyrarex.com/kaka.apk\", \"description\": \"-\"}}".getBytes(StandardCharsets.UTF_8));
		// With no newer version there is no start dialog, so update_cancel must not be tapped.
		play(data.getPath(), false, "tap main_navitem_more", "wait", "tap id_update", "wait 5");
		assertEquals(app.getString(R.string.is_lastest), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, view(R.id.new_version).getVisibility());
		assertEquals(1, app.getSharedPreferences("version", 0).getInt("versioncode", 0));
	}

	/** The stand-in server on the data, then from the launcher past the first-run dialogs and the steps. */
	private void play(String data, boolean newerVersion, String... steps) throws Exception {
		server = StandInServer.start(data);
		List<String> script = new ArrayList<String>(Arrays.asList("start", "wait", "tap traffic_ok", "wait", "tap button2"));
		if (newerVersion) {
			// Only data that announces a newer version shows this dialog at start.
			script.add("tap update_cancel");
		}
		script.addAll(Arrays.asList(steps));
		DeviceScript.play(dir, new Device(), script);
	}

	/** The shown view with that id, in the topmost window that has it. */
	private static View view(int id) {
		View found = null;
		for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
			View v = w.findViewById(id);
			// The last window that has the id wins.
			found = v != null ? v : found;
		}
		return found;
	}
}
