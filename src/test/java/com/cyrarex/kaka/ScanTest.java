package com.cyrarex.kaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyrarex.kaka.db.HistoryModel;
import com.cyrarex.kaka.db.KakaDbAdapter;
import com.cyrarex.kaka.location.LocationService;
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
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.device.Device;
import stubs.device.DeviceCamera;
import stubs.device.PlatformTabHost;
import stubs.device.ShadowGLRenderingEngine;

/**
 * Product barcodes from the launcher, scanned and typed, through the device stand-in on
 * scan-data.json: found codes show their cards, an unknown one asks for a photo, one the server
 * refuses shows its message (scanned) or the search page (typed); words open the search page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = {DeviceCamera.class, ShadowGLRenderingEngine.class,
		PlatformTabHost.class, PlatformTabHost.Spec.class})
public class ScanTest {
	// Both carry correct EAN-13 check digits, which the encoder checks. For WATER the weighted sum
	// of its first 12 digits is 128, so the check digit is 10 − 8 = 2.
	private static final String WATER = "6901234567892";
	private static final String TEA = "6901234567809";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** The location service is a singleton that outlives a test: it starts afresh, as in a new process. */
	@Before
	public void freshLocation() {
		// Runs before each test so that every test starts with a fresh location service.
		LocationService.getInstance().destroy();
	}

	@After
	public void stop() {
		Device.stopServer();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void scannedProductShowsItsCards() throws Exception {
		// Tapping the product name opens its cards.
		play("frame " + scene(WATER, BarcodeFormat.EAN_13), "wait", "tap \"矿泉水 550ml\"", "wait");
		assertEquals("矿泉水 550ml", text(R.id.card_title));
		// These values come from scan-data.json.
		assertEquals("3 reviews", text(R.id.tvcommentscount));
		assertEquals("4.5分", text(R.id.card_comment_mark));
		assertEquals("￥1.5", text(R.id.offline_card_item_price));
		assertEquals("￥1.2", text(R.id.online_card_item_price));
		assertEquals(WATER, history().get(0));
	}

	/** Back from the history tab, the camera reads codes again. */
	@Test
	public void scanAfterAnotherTabShowsTheProduct() throws Exception {
		// Leaves the scan tab and comes back before the frame is shown.
		play("tap main_navitem_mine", "wait", "tap main_navitem_bar", "wait", "frame " + scene(WATER, BarcodeFormat.EAN_13),
				"wait");
		assertEquals("矿泉水 550ml", text(R.id.dialog_product_title));
	}

	@Test
	public void unknownBarcodeAsksForAPhoto() throws Exception {
		play("frame " + scene("6900000000991", BarcodeFormat.EAN_13), "wait");
		assertTrue(text(R.id.ugc_discover_unkown_code).contains("6900000000991"));
		// An unknown code adds no history row.
		assertFalse(history().contains("6900000000991"));
	}

	/** The app drops the leading 0 of an 8-digit code, and the server takes 7 digits for no product code. */
	@Test
	public void barcodeTheServerRefusesShowsItsMessage() throws Exception {
		// Valid EAN-8, since 0·3+1+2·3+3+4·3+5+6·3 = 45 gives check digit 5. The app drops the
		// leading 0, leaving 7 digits.
		play("frame " + scene("01234565", BarcodeFormat.EAN_8), "wait");
		assertEquals("条码格式错误", ShadowToast.getTextOfLatestToast());
		// Null, because no product dialog is shown.
		assertNull(text(R.id.dialog_product_title));
	}

	@Test
	public void tabShowsTheServersBannerAndSwitchesTheTorch() throws Exception {
		// Sets a location, waits, then taps the torch.
		play("location 30.2790 120.1290", "wait", "wait 4", "tap scan_torch");
		assertEquals("扫码有礼", text(R.id.scan_type_tip));
		ImageButton torch = (ImageButton) view(R.id.scan_torch);
		// After the tap, the torch button shows the flashlight-effect drawable.
		assertEquals(R.drawable.scan_flashlight_effect, shadowOf(torch.getDrawable()).getCreatedFromResId());
	}

	/** A second product, typed: its own cards (no store offer). */
	@Test
	public void typedNumberShowsTheProduct() throws Exception {
		play("tap btnTopCenter", "wait", "type text_search_edit " + TEA, "enter text_search_edit", "wait 1", "wait",
				"tap \"绿茶 500ml\"", "wait");
		assertEquals("绿茶 500ml", text(R.id.card_title));
		assertEquals("0 reviews", text(R.id.tvcommentscount));
		// No store offer means no shown offline price view.
		assertNull(text(R.id.offline_card_item_price));
		assertEquals("￥3.5", text(R.id.online_card_item_price));
		assertEquals(TEA, history().get(0));
	}

	@Test
	public void typedWordOpensTheSearchPage() throws Exception {
		play("tap btnTopCenter", "wait", "type text_search_edit 矿泉水", "enter text_search_edit", "wait");
		// The typed word goes into the fragment percent-encoded as UTF-8.
		assertEquals("http://h5.m.cyrarex.com/#search/%E7%9F%BF%E6%B3%89%E6%B0%B4", page());
	}

	@Test
	public void typedNumberTheServerRefusesOpensTheSearchPage() throws Exception {
		play("tap btnTopCenter", "wait", "type text_search_edit 12345", "enter text_search_edit", "wait 1", "wait");
		assertEquals("http://h5.m.cyrarex.com/#search/12345", page());
	}

	/** From the launcher past the first-run dialogs, then the steps (stubs/device's script). */
	private void play(String... steps) throws Exception {
		List<String> script = new ArrayList<String>(Arrays.asList("data src/test/resources/com/cyrarex/kaka/scan-data.json",
				"start", "wait", "tap traffic_ok", "wait", "tap button2", "tap update_cancel"));
		script.addAll(Arrays.asList(steps));
		DeviceScript.play(dir, new Device(), script);
	}

	/** A phone-sized white scene with the barcode in the middle, as a PNG path. */
	private String scene(String code, BarcodeFormat format) throws Exception {
		BufferedImage image = new BufferedImage(720, 1280, BufferedImage.TYPE_INT_RGB);
		// MARGIN 0 makes the bars fill the full 480 × 300. 120 + 480 + 120 = 720 and 490 + 300 +
		// 490 = 1280, so the code is centred.
		BitMatrix bars = new MultiFormatWriter().encode(code, format, 480, 300,
				Collections.singletonMap(EncodeHintType.MARGIN, 0));
		for (int y = 0; y < 1280; y++) {
			for (int x = 0; x < 720; x++) {
				boolean bar = x >= 120 && x < 600 && y >= 490 && y < 790 && bars.get(x - 120, y - 490);
				image.setRGB(x, y, bar ? 0 : 0xFFFFFF);
			}
		}
		// The file is named by the code. newFile fails if the name already exists, so a test can
		// make only one scene per code.
		File file = dir.newFile(code + ".png");
		ImageIO.write(image, "png", file);
		return file.getPath();
	}

	/** The shown view with that id in the newest window that has one, or null. */
	private static View view(int id) {
		View found = null;
		for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
			View v = w.findViewById(id);
			found = v != null && v.isShown() ? v : found;
		}
		return found;
	}

	private static String text(int id) {
		View v = view(id);
		// Null when no shown view has the id. Any view found is taken to be a TextView.
		return v == null ? null : ((TextView) v).getText().toString();
	}

	private static String page() {
		return shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl();
	}

	/** The codes in the history, newest first (the history outlives a test). */
	private static List<String> history() {
		List<String> out = new ArrayList<String>();
		List<HistoryModel> all = KakaDbAdapter.getInstance().getHistorys();
		// A null history counts as empty.
		for (HistoryModel h : all == null ? new ArrayList<HistoryModel>() : all) {
			out.add(h.data);
		}
		return out;
	}
}
