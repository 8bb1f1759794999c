/*
 * Drives the app's history tab end to end under Robolectric. Each test hands play a list of device
 * steps. play prefixes them with loading DATA, launching and dismissing two first-run dialogs,
 * then runs the whole script through DeviceScript.play. Scanned pictures come from scene, which
 * draws a ZXing barcode onto a phone-sized PNG. After the script, view reads results from the live
 * window views; history sits in the KakaDbAdapter singleton, so it is emptied before each test,
 * and ParcelTest reuses these static helpers.
 */
package com.cyrarex.kaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kaka.db.KakaDbAdapter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.taobao.tao.imagepool.ImagePool;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

import stubs.device.Device;
import stubs.device.DeviceCamera;
import stubs.device.PlatformTabHost;
import stubs.device.ShadowGLRenderingEngine;

/** The history tab from the launcher, through the device stand-in: scans listed newest first, reopened, deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = {DeviceCamera.class, ShadowGLRenderingEngine.class,
		PlatformTabHost.class, PlatformTabHost.Spec.class})
public class HistoryTest {
	static final String DATA = "src/test/resources/com/cyrarex/kaka/express/express-data.json";
	// A complete step: "frame" plus an image path, which feeds that picture as a scan; given
	// first, it makes this product the oldest history row.
	static final String PRODUCT = "frame stubs/device/example-barcode.png";

	// Each test gets a new folder for the PNG files scene writes, and JUnit deletes it afterwards.
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	// With history emptied first, row indexes depend only on this test's scans, so row 0 is the
	// latest scan.
	@Before
	public void emptyHistory() {
		// the database outlives a test
		KakaDbAdapter.getInstance().clearHistory();
	}

	@After
	public void stop() {
		// Runs after every test, failed ones included, so the next test does not meet this run's
		// server.
		Device.stopServer();
		// Clears the JVM-wide default uncaught-exception handler so none set during this run
		// applies to the next test.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void scansAreListedNewestFirstAndReopened() throws Exception {
		// Scans the product, then the QR text, opens the history tab, opens row 0 (the text) and
		// copies it, goes back and opens row 1 (the product), leaving its card on screen.
		play(dir, PRODUCT, "wait", "back", "wait", "frame " + scene(dir, "kaka 你好", BarcodeFormat.QR_CODE), "wait",
				"back", "wait", "tap main_navitem_mine", "wait", "row his_listview 0", "wait", "tap qr_text_copy",
				"back", "wait", "row his_listview 1", "wait");
		List<String> rows = new ArrayList<String>();
		ViewGroup list = (ViewGroup) view(R.id.his_listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.his_subtitle)).getText().toString());
		}
		// Newest first: the QR text, scanned second, sits above the product number, scanned first.
		assertEquals(Arrays.asList("kaka 你好", "6901234567892"), rows);
		ImageView textIcon = (ImageView) list.getChildAt(0).findViewById(R.id.his_imgref);
		// The Robolectric shadow reports which resource the drawable came from; a text scan's row
		// shows text_icon.
		assertEquals(R.drawable.text_icon, shadowOf(textIcon.getDrawable()).getCreatedFromResId());
		// The copy button on the text result put the scanned string on the clipboard.
		assertEquals("kaka 你好", String.valueOf(((ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE)).getText()));
		// The last row opened was the product, so the card shows its name from DATA.
		assertEquals("矿泉水 550ml", ((TextView) view(R.id.card_title)).getText().toString());
	}

	@Test
	public void longPressDeletesTheRowAndItsPicture() throws Exception {
		// The delete item is tapped by its label, read from the string resource, so the step
		// follows the app's current wording.
		play(dir, PRODUCT, "wait", "back", "wait", "tap main_navitem_mine", "wait", "hold his_listview 0", "wait",
				"tap \"" + RuntimeEnvironment.getApplication().getString(R.string.delete) + "\"", "wait");
		// With the only scan deleted, the adapter's history is null.
		assertNull(KakaDbAdapter.getInstance().getHistorys());
		// the row showed the product's picture
		assertNull(ImagePool.instance().getImageHandlerInMemory("http://img04.taobao.com/cm/water.png"));
		// The tip view is shown once no row is left.
		assertTrue(view(R.id.history_tip).isShown());
	}

	/** From the launcher past the first-run dialogs on DATA, then the steps (stubs/device's script). */
	static void play(TemporaryFolder dir, String... steps) throws Exception {
		// Every script starts the same way: load DATA, launch, then dismiss the traffic_ok and
		// button2 dialogs before the caller's steps run.
		List<String> script = new ArrayList<String>(Arrays.asList("data " + DATA, "start", "wait", "tap traffic_ok",
				"wait", "tap button2"));
		script.addAll(Arrays.asList(steps));
		DeviceScript.play(dir, new Device(), script);
	}

	/** A phone-sized scene with the code in the middle, as a PNG path. */
	static String scene(TemporaryFolder dir, String text, BarcodeFormat format) throws Exception {
		// 720 by 1280 pixels is the configured 360 by 640 dp screen at the xhdpi factor of 2.
		BufferedImage image = new BufferedImage(720, 1280, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 1280; y++) {
			for (int x = 0; x < 720; x++) {
				image.setRGB(x, y, 0xC8BEAA);
			}
		}
		// The loops below use the matrix's own width and height rather than the requested 480 by
		// 240. The UTF-8 hint keeps non-ASCII text such as the Chinese in the QR test intact.
		BitMatrix code = new MultiFormatWriter().encode(text, format, 480, 240,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				// Set modules become black and the rest white. An x offset of 120 centres a
				// 480-wide matrix, since 120 + 480 + 120 = 720.
				image.setRGB(120 + x, 400 + y, code.get(x, y) ? 0 : 0xFFFFFF);
			}
		}
		// newFile gives a unique empty file in the test folder, so several scenes in one test do
		// not clash.
		File file = dir.newFile();
		ImageIO.write(image, "png", file);
		return file.getPath();
	}

	/** The view of the topmost window that has the id. */
	static View view(int id) {
		View found = null;
		for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
			// Later windows overwrite earlier matches, so the last window in the list that has the
			// id wins; the result is null if none has it.
			found = w.findViewById(id) != null ? w.findViewById(id) : found;
		}
		return found;
	}

	/** The simple names of the activities created from now on, in order. */
	static List<String> screens() {
		// The list fills only as activities are created after this call, so call it before play to
		// record the launcher's own screens.
		final List<String> out = new ArrayList<String>();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {
				// Only creation is recorded; the other callbacks do nothing.
				out.add(a.getClass().getSimpleName());
			}

			public void onActivityStarted(Activity a) {
			}

			public void onActivityResumed(Activity a) {
			}

			public void onActivityPaused(Activity a) {
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle b) {
			}

			public void onActivityDestroyed(Activity a) {
			}
		});
		return out;
	}
}
