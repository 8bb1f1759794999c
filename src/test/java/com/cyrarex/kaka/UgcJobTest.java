package com.cyrarex.kaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.cyrarex.kaka.db.KakaDbAdapter;
import com.cyrarex.kaka.db.UgcModel;
import com.cyrarex.kaka.ugc.UgcState;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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

import stubs.device.Device;
import stubs.device.DeviceCamera;
import stubs.device.PlatformTabHost;
import stubs.device.ShadowGLRenderingEngine;
import stubs.server.StandInServer;

/**
 * Photos of unknown codes (UGC) from the launcher, through the device stand-in on the example data,
 * where 6901234567885 has no product and its photo's review is "verified", 6901234567878's "rejected".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = {DeviceCamera.class, ShadowGLRenderingEngine.class,
		PlatformTabHost.class, PlatformTabHost.Spec.class})
public class UgcJobTest {
	// The class comment gives the review outcome for the first two codes; the third is given none,
	// and the second test expects it to stay pending.
	private static final String VERIFIED = "6901234567885";
	private static final String REJECTED = "6901234567878";
	private static final String UNREVIEWED = "6901234567861";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start("stubs/server/example-data.json");
	}

	@After
	public void stop() {
		// A null result counts as empty, so cleanup works even when nothing was stored.
		List<UgcModel> left = KakaDbAdapter.getInstance().getUgcByTypes(new int[] {0, 1, 2, 3, 4, 5});
		for (UgcModel m : left == null ? new ArrayList<UgcModel>() : left) {
			KakaDbAdapter.getInstance().deleteUgc(m.Id);
		}
		server.stop();
		Device.stopServer();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** The phone is turned on the upload screen, which still sends the photo. */
	@Test
	public void unknownCodeIsPhotographedAndSentWithItsPriceThenAwaitsReview() throws Exception {
		// The first scan finds no product and offers a photo. The rotate step comes on the upload
		// form before the fields are typed and sent. The last frame scans the same code again, to
		// see the under-review screen.
		play("tap button2", "tap update_cancel", "frame stubs/device/ugc-barcode.png", "wait", "tap ugc_take_picture", "wait",
				"tap ugc_camera_takepicture", "wait", "tap ugc_camera_use", "wait", "rotate", "wait",
				"type ugc_upload_input_price 12.5", "type ugc_upload_input_alipay buyer@example.com", "tap \"Upload\"",
				"wait", "frame stubs/device/ugc-barcode.png", "wait");
		JsonObject sent = server.ugcSubmission(VERIFIED);
		assertEquals("12.5 buyer@example.com", sent.get("price").getAsString() + " " + sent.get("uploader").getAsString());
		assertTrue(sent.toString(), sent.get("pic").getAsString().startsWith("http://img04.taobao.com/kept/"));
		// The first pic.upload call's content argument is MIME Base64 and is decoded back into an
		// image.
		BufferedImage photo = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(
				server.calls("mtop.etao.kaka.pic.upload").get(0).arg("content"))));
		int rgb = photo.getRGB(photo.getWidth() / 2, photo.getHeight() / 3);
		// The pixel at mid-width, one third down, must be grey: each channel within 2 of blue. For
		// example, 0x808182 gives 128, 129 and 130, with differences of 2 and 1, so it passes.
		assertTrue(Math.abs((rgb >> 16 & 0xff) - (rgb & 0xff)) <= 2 && Math.abs((rgb >> 8 & 0xff) - (rgb & 0xff)) <= 2);
		// Only the uploaded code is stored, still pending review, with no comment.
		assertEquals("{" + VERIFIED + "=" + UgcState.UGC_Verifing + " null}", states().toString());
		assertEquals("buyer@example.com", RuntimeEnvironment.getApplication()
				.getSharedPreferences("alipay", Context.MODE_PRIVATE).getString("account", null));
		// the second scan finds the code under review
		assertEquals(getString(R.string.ugc_bar) + ": " + VERIFIED, shown(R.id.barCode));
	}

	@Test
	public void laterStartTakesTheReviewsAndRewardsTheVerified() throws Exception {
		// All three start as pending with a kept picture, so the refresh has to ask about each of
		// them.
		for (String code : Arrays.asList(VERIFIED, REJECTED, UNREVIEWED)) {
			KakaDbAdapter.getInstance().addUgc(code, "buyer@example.com", 3f);
			KakaDbAdapter.getInstance().updateUgc(code, UgcState.UGC_Verifing, "http://img04.taobao.com/kept/p", null);
		}
		// the reward shows over the first-run dialogs
		play();
		// The refresh sends the codes joined by '/', in an order the test does not rely on;
		// sorting gives 61, 78, 85 by their last digits.
		assertEquals(UNREVIEWED + "/" + REJECTED + "/" + VERIFIED, sorted(server.calls("mtop.etao.kaka.ugc.refresh")
				.get(0).arg("content")));
		Map<String, String> states = states();
		assertEquals(UgcState.UGC_Verified + " null", states.get(VERIFIED));
		assertEquals(UgcState.UGC_UnVerifieds + " 照片看不清价格", states.get(REJECTED));
		assertEquals(UgcState.UGC_Verifing + " null", states.get(UNREVIEWED));
		// Only one of the three was verified, so the reward text is formatted with 1.
		assertEquals(String.format(getString(R.string.ugc_reward_has_verified), 1), shown(R.id.ugc_reward_verified));
	}

	/** From the launcher past the traffic question, then the steps (stubs/device's script). */
	private void play(String... steps) throws Exception {
		// There is no data line, because @Before already started the server; the update dialogs
		// are left to each test's steps.
		List<String> script = new ArrayList<String>(Arrays.asList("start", "wait", "tap traffic_ok", "wait"));
		script.addAll(Arrays.asList(steps));
		DeviceScript.play(dir, new Device(), script);
	}

	/** Barcode to "state comment" of each photo the app keeps. */
	private static Map<String, String> states() {
		// A TreeMap orders the codes, so toString() gives a fixed text to compare.
		Map<String, String> out = new TreeMap<String, String>();
		for (UgcModel m : KakaDbAdapter.getInstance().getUgcByTypes(new int[] {0, 1, 2, 3, 4, 5})) {
			out.put(m.barCode, m.state + " " + m.comment);
		}
		return out;
	}

	private static String sorted(String codes) {
		// For example, "b/a" becomes "a/b".
		String[] list = codes.split("/");
		Arrays.sort(list);
		return String.join("/", list);
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The text of the shown view with that id (in any window). */
	private static String shown(int id) {
		// Returns the first window's shown view with that id, cast to TextView, or null when no
		// window shows one.
		for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
			View v = w.findViewById(id);
			if (v != null && v.isShown()) {
				return ((TextView) v).getText().toString();
			}
		}
		return null;
	}
}
