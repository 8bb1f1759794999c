/*
 * Two kinds of tests share this class. The Weibo tests drive a Device through DeviceScript and
 * then check the token AccessTokenKeeper holds and the latest toast; a second play on the same
 * phone skips the launcher steps and continues on the screen the first one left. The share-circle
 * tests start a StandInServer on game-data.json and go through shareSms, which wires one
 * main-looper Handler, recording every message code into heard, to both UpLoadShareManager and
 * ShareZoneProcesser. shareSms creates the share, uploads the picture and shares to the SMS item.
 * waitFor pumps the main looper until the expected code is heard, and the assertions then read the
 * server's commit call, the uploaded picture and the SMS intent.
 */
package com.cyrarex.kaka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.mtop.model.ShareContent;
import com.cyrarex.kaka.share.ShareConfig;
import com.cyrarex.kaka.share.ShareHandler;
import com.cyrarex.kaka.share.ShareItem;
import com.cyrarex.kaka.share.ShareZoneProcesser;
import com.cyrarex.kaka.share.UpLoadShareManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weibo.sdk.android.keep.AccessTokenKeeper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
 * Weibo binding from the more tab through the stand-in sign-in page, and the app's share circle:
 * a share created, its picture uploaded and the share committed with the picture's URL.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = {DeviceCamera.class, ShadowGLRenderingEngine.class,
		PlatformTabHost.class, PlatformTabHost.Spec.class})
public class ShareTest {
	private static final String GAME_DATA = "src/test/resources/com/cyrarex/kaka/game-data.json";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	// The what of every message callBack received, in arrival order; the waitFor conditions and
	// assertions read it.
	private final List<Integer> heard = new ArrayList<Integer>();
	// Set only by the share-circle tests, hence the null check in stop.
	private StandInServer server;

	@After
	public void stop() {
		Device.stopServer();
		if (server != null) {
			server.stop();
		}
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void weiboBindsFromMoreAndUnbinds() throws Exception {
		Device phone = new Device();
		play(phone, true, "tap main_navitem_more", "wait", "tap id_more_bindsinawebo", "wait", "tap \"Authorize\"", "wait");
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(AccessTokenKeeper.readAccessToken(app).isSessionValid());
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());

		// Same phone with no launcher prefix: the more tab is still open, and tapping bind again
		// while bound unbinds.
		play(phone, false, "tap id_more_bindsinawebo", "wait");
		assertFalse(AccessTokenKeeper.readAccessToken(app).isSessionValid());
	}

	@Test
	public void cancelledSignInLeavesWeiboUnbound() throws Exception {
		play(new Device(), true, "tap main_navitem_more", "wait", "tap id_more_bindsinawebo", "wait", "tap \"Cancel\"", "wait");
		assertFalse(AccessTokenKeeper.readAccessToken(RuntimeEnvironment.getApplication()).isSessionValid());
		assertEquals("绑定失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareCircleCommitsTheUploadedPictureAndTextsItsLink() throws Exception {
		server = StandInServer.start(GAME_DATA);
		signIn();
		File picture = dir.newFile("find.png");
		// Small fixed content so the picture the server serves back can be compared byte for byte.
		Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
		shareSms(picture, "A find");

		// Waits for either outcome, so a failure ends the wait early and the next assertion
		// reports it instead of timing out.
		waitFor(() -> heard.contains(UpLoadShareManager.CODE_FAIL_SHARE_HUOYAN) || heard.contains(UpLoadShareManager.CODE_SUCCESS_SHARE_HUOYAN));
		assertTrue(heard.contains(UpLoadShareManager.CODE_SUCCESS_SHARE_HUOYAN));
		// The commit's content argument is a JSON array of shares; its first element carries the
		// text and pic1.
		JsonObject committed = JsonParser.parseString(server.calls("mtop.etao.kaka.sharelist.commit").get(0)
				.arg("content")).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("A find", committed.get("text").getAsString());
		try (InputStream in = new URL(committed.get("pic1").getAsString()).openStream()) {
			assertArrayEquals(Files.readAllBytes(picture.toPath()), readAll(in));
		}
		Intent text = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, text.getAction());
		// The body is the share text, a space, then the share link whose shareCode is one or more
		// word characters.
		assertTrue(text.getStringExtra("sms_body").matches("A find www\\.share\\.example:\\?shareCode=\\w+"));
	}

	@Test
	public void shareCircleSignedOutReportsTheSession() throws Exception {
		server = StandInServer.start(GAME_DATA);
		// Signs out, so the share cannot get past the session check.
		Login.getInstance(RuntimeEnvironment.getApplication()).cleanSID();
		shareSms(dir.newFile("find.png"), "A find");

		waitFor(() -> heard.contains(UpLoadShareManager.CODE_FAIL_SESSION_INVAILD));
		assertEquals(0, server.calls("mtop.etao.kaka.sharelist.commit").size());
		// Neither a commit nor an SMS screen follows a session failure.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void weChatWithoutItsAppSaysSo() throws Exception {
		ShareBase0Activity screen = Robolectric.buildActivity(ShareBase0Activity.class).setup().get();
		// Item 1 of the share list; the test environment has no WeChat app installed, so the
		// handler answers with a toast.
		screen.getShareHandler().onItemClick(ShareConfig.getShareZoneItemList().get(1));
		// Runs the posted work so the toast is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您没有安装微信客户端", ShadowToast.getTextOfLatestToast());
	}

	/** The share circle as ShareBaseActivity joins it: a share of one content (text, picture) to SMS. */
	private void shareSms(File picture, String text) throws Exception {
		ShareBase0Activity screen = Robolectric.buildActivity(ShareBase0Activity.class).setup().get();
		// Runs on the main looper, so its messages are delivered only when waitFor idles the
		// looper.
		Handler callBack = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				heard.add(msg.what);
			}
		};
		UpLoadShareManager upload = UpLoadShareManager.newInstance(callBack);
		// Both take the same callBack, so upload codes and share codes all land in heard.
		ShareZoneProcesser zone = new ShareZoneProcesser(upload, callBack);
		ShareContent content = new ShareContent();
		content.setText(text);
		content.setPic1(picture.getPath());
		ArrayList<ShareContent> list = new ArrayList<ShareContent>(Arrays.asList(content));
		// The share is created first, then the picture upload starts, before the SMS share is
		// requested.
		zone.createShareOrder(list);
		upload.UpLoad(picture.getPath());
		// Item 3 of the share list is the SMS target.
		ShareItem sms = ShareConfig.getShareZoneItemList().get(3);
		// the screen shares copies of the contents it created the share with
		sms.setShareData(new ArrayList<ShareContent>(Arrays.asList((ShareContent) content.clone())));
		new ShareHandler(screen, zone, callBack).share(sms);
	}

	/** Signed in through the app's auto-login (the server holds the user's token). */
	private static void signIn() {
		Login login = Login.getInstance(RuntimeEnvironment.getApplication());
		login.setUserId("1001");
		login.setUserName("tester");
		login.setNick("tester");
		login.setToken("tok-tester");
		// With the stored token, the server's auto-login answers with a session id beginning
		// "sid".
		assertTrue(login.syncAutoLogin(false).startsWith("sid"));
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// 20-second deadline; the condition is checked first, so one that already holds returns at
		// once.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			// Delivers handler messages posted by background work before the next check.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies until end of stream, where read returns -1.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The steps (stubs/device's script) on the phone: first from the launcher past the first-run dialogs. */
	private void play(Device phone, boolean fromLauncher, String... steps) throws Exception {
		List<String> script = new ArrayList<String>();
		// Only a first play starts from the launcher; a later one continues on the same phone
		// where the last left off.
		if (fromLauncher) {
			script.addAll(Arrays.asList("data stubs/server/example-data.json",
					"start", "wait", "tap traffic_ok", "wait", "tap button2", "tap update_cancel"));
		}
		script.addAll(Arrays.asList(steps));
		DeviceScript.play(dir, phone, script);
	}
}
