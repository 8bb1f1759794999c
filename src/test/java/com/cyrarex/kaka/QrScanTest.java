/*
 * Runs the app from its launcher through a scripted device session and checks what scanning QR
 * codes leaves behind. scene() renders a PNG with a QR code (or none) for the script's frame and
 * pick steps, and play() puts the first-run steps before each test's own. After the script, the
 * tests read the clipboard, the stored history, the latest toast and the web view's last URL. The
 * @After method stops the device's server and clears the default uncaught-exception handler, so
 * the next test starts without them.
 */
package com.cyrarex.kaka;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import com.cyrarex.kaka.db.HistoryModel;
import com.cyrarex.kaka.db.KakaDbAdapter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;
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
import org.robolectric.shadows.ShadowToast;

import stubs.device.Device;
import stubs.device.DeviceCamera;
import stubs.device.PlatformTabHost;
import stubs.device.ShadowGLRenderingEngine;

/**
 * QR codes from the launcher, through the device stand-in on the example data: links the server
 * has cards for, one it has none for, plain text, and gallery pictures with and without a code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = {DeviceCamera.class, ShadowGLRenderingEngine.class,
		PlatformTabHost.class, PlatformTabHost.Spec.class})
public class QrScanTest {
	// Links the camera is shown; the assertions expect the first two to be stored with a picture
	// reference and the third to need a confirm tap first.
	private static final String GOODS = "http://a.m.taobao.com/i2002.htm";
	private static final String SHOP = "http://shop.m.taobao.com/shop/s3003.htm";
	private static final String UNKNOWN = "http://www.example.org/page";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@After
	public void stop() {
		Device.stopServer();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void linksShowTheirCardsAndAnUnknownOneAsksFirst() throws Exception {
		// Each scan is followed by back to return to the camera. The unknown link needs its
		// confirm text tapped and then its own shown text tapped before a page opens.
		play("frame " + scene(GOODS), "wait", "tap qr_dialog_share_component_btn_copy", "back", "wait",
				"frame " + scene(SHOP), "wait", "back", "wait",
				"frame " + scene(UNKNOWN), "wait", "tap \"继续\"", "wait", "tap \"" + UNKNOWN + "\"", "wait");
		assertEquals(GOODS, clipboard());
		// history(3) turns the newest-first list around, so the order here is the scan order; each
		// entry is the stored type code, a space, then the data.
		assertEquals(Arrays.asList("1 " + GOODS, "15 " + SHOP, "10 " + UNKNOWN), history(3));
		// Index 1 of the newest-first list is the middle scan, the SHOP link.
		assertEquals("http://img01.taobaocdn.com/bao/uploaded/shop.jpg_80x80.jpg",
				KakaDbAdapter.getInstance().getHistorys().get(1).imgRef);
		WebView web = null;
		// Keeps the first window that has a webView; findViewById gives null for the others, so
		// web stays null until a window has one.
		for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
			web = web == null ? (WebView) w.findViewById(R.id.webView) : web;
		}
		assertEquals(UNKNOWN, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void textShowsItself() throws Exception {
		// Plain text goes through the same copy button, and its history entry carries a different
		// type code from the links.
		play("frame " + scene("kaka 你好"), "wait", "tap qr_dialog_share_component_btn_copy", "wait");
		assertEquals("kaka 你好", clipboard());
		assertEquals(Arrays.asList("3 kaka 你好"), history(1));
	}

	@Test
	public void galleryPictureIsDecodedOrRefused() throws Exception {
		// btnTopRight opens the picker, and pick answers it with the file. The second pick gets
		// scene(null), a picture with no code, which the app must refuse.
		play("tap btnTopRight", "wait", "pick " + scene(GOODS), "wait", "back", "wait",
				"tap btnTopRight", "wait", "pick " + scene(null), "wait");
		// The newest entry is still the decoded link, so the refused picture added none.
		assertEquals(Arrays.asList("1 " + GOODS), history(1));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.local_decode_failed),
				ShadowToast.getTextOfLatestToast());
	}

	/** From the launcher past the first-run dialogs, then the steps (stubs/device's script). */
	private void play(String... steps) throws Exception {
		// The data line names the server's data file before start; the taps then clear the
		// first-run dialogs in the order they appear.
		List<String> script = new ArrayList<String>(Arrays.asList("data stubs/server/example-data.json",
				"start", "wait", "tap traffic_ok", "wait", "tap button2", "tap update_cancel"));
		script.addAll(Arrays.asList(steps));
		DeviceScript.play(dir, new Device(), script);
	}

	/** A phone-sized scene with the QR code of text in the middle (none for null), as a PNG path. */
	private String scene(String text) throws Exception {
		// 720 by 1280 pixels, filled with one flat colour so the only pattern in the picture is
		// the code.
		BufferedImage image = new BufferedImage(720, 1280, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 1280; y++) {
			for (int x = 0; x < 720; x++) {
				image.setRGB(x, y, 0xC8BEAA);
			}
		}
		if (text != null) {
			// The UTF-8 hint lets non-ASCII text, such as textShowsItself's, be encoded.
			BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360,
					Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
			for (int y = 0; y < 360; y++) {
				for (int x = 0; x < 360; x++) {
					// Offsets centre the 360-pixel code: (720 − 360) / 2 = 180 and (1280 − 360) /
					// 2 = 460. Set modules are black and the rest white.
					image.setRGB(180 + x, 460 + y, code.get(x, y) ? 0 : 0xFFFFFF);
				}
			}
		}
		// The file is made in the rule's temporary folder, which the rule deletes after the test.
		File file = dir.newFile();
		ImageIO.write(image, "png", file);
		return file.getPath();
	}

	private static String clipboard() {
		// String.valueOf turns an empty clipboard's null into "null" instead of throwing.
		return String.valueOf(((ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE)).getText());
	}

	/** "type data" of the newest n history entries, oldest first (the history outlives a test). */
	private static List<String> history(int n) {
		List<String> out = new ArrayList<String>();
		// subList throws when fewer than n entries exist. Adding each one at index 0 reverses the
		// newest-first list, so for n = 3 the list [c, b, a] becomes [a, b, c].
		for (HistoryModel h : KakaDbAdapter.getInstance().getHistorys().subList(0, n)) {
			out.add(0, h.type + " " + h.data);
		}
		return out;
	}
}
