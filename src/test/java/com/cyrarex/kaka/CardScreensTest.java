/*
 * Opens each card of a product's card list against a local server loaded from cards-data.json, and
 * checks both the screen it leads to and the calls the server received. cardList builds the list
 * from a barcode search reply, the way the scan's product dialog does. open taps a view and builds
 * the activity from the intent that the tap started. waitFor polls while moving the main looper
 * forward, since replies arrive asynchronously. The server is shared by the whole class and logs
 * calls per API name, so tests either read the last call or count the calls already there before
 * acting. After each test the sid is cleared and the crash handler removed.
 */
package com.cyrarex.kaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrarex.kaka.db.KakaDbAdapter;
import com.cyrarex.kaka.location.LocationService;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.mtop.CodeApiResponse;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.model.JSONResultParser;
import com.cyrarex.kaka.mtop.model.ProductInfo;
import com.cyrarex.kaka.privilege.Quan;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.device.SupportFragments;
import stubs.server.StandInServer;

/** Each card of the product's card list opens its screen, on the stand-in server's data. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class CardScreensTest {
	/**
	 * Barcode of the product most tests open; the comments test with "6900000000027" uses a
	 * product that has no comments.
	 */
	private static final String PRODUCT = "6900000000010";
	/**
	 * API name of the comment search, used as the key for its logged calls.
	 */
	private static final String COMMENTS = "com.taobao.wap.rest2.etao.comment.search";
	private static StandInServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start("src/test/resources/com/cyrarex/kaka/cards-data.json");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void reset() throws Exception {
		// Several tests sign in with setSid, so clearing it keeps one test's session out of the
		// next.
		Login.getInstance(app).cleanSID();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void commentsOfAProductWithoutAnyShowAnEmptyList() {
		CommentsActivity screen = open(cardList("6900000000027"), R.id.tvcommentscount, CommentsActivity.class);
		final ListView list = (ListView) screen.findViewById(R.id.commetsList);
		// The wrapped adapter becomes the comments adapter only after the reply is shown, so rows
		// are counted only after that.
		waitFor(() -> rows(list) instanceof CommentsActivity.CommentsAdapter);
		assertEquals(0, rows(list).getCount());
		// The last logged call is read because the log also holds comment calls from the other
		// tests of the class.
		StandInServer.Call call = server.calls(COMMENTS).get(server.calls(COMMENTS).size() - 1);
		assertEquals("ep2", call.arg("epid"));
	}

	@Test
	public void commentsComeTenAPageUntilTheTotal() throws Exception {
		// Counting calls from earlier tests first lets this test pick out its own calls by index.
		int before = server.calls(COMMENTS).size();
		CommentsActivity screen = open(cardList(PRODUCT), R.id.tvcommentscount, CommentsActivity.class);
		final ListView list = (ListView) screen.findViewById(R.id.commetsList);
		waitFor(() -> rows(list).getCount() == 10);
		// Scrolling to the last row asks for the next page, and the second page brings the count
		// to 12.
		list.setSelection(rows(list).getCount() - 1);
		waitFor(() -> rows(list).getCount() == 12);
		// With every row loaded, reaching the end again must ask for nothing; the idle and the
		// sleep give a wrong request time to reach the server before the count.
		list.setSelection(rows(list).getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(300);
		List<StandInServer.Call> calls = server.calls(COMMENTS);
		assertEquals(before + 2, calls.size());
		// Pages are requested by start "s" and size "n": first 0/10, then 10/10.
		assertEquals("0/10 10/10", calls.get(before).arg("s") + "/" + calls.get(before).arg("n") + " "
				+ calls.get(before + 1).arg("s") + "/" + calls.get(before + 1).arg("n"));
		assertEquals("ep1", calls.get(before).arg("epid"));
	}

	@Test
	public void offlineStoreOpensTheMapWideningTheSearchUntilStoresShow() throws Exception {
		SupportFragments.install(app);
		LocationService location = LocationService.getInstance();
		location.init(app, false);
		location.start();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.25);
		fix.setLongitude(120.15);
		fix.setTime(System.currentTimeMillis());
		// Robolectric's LocationManager shadow hands this fix to the registered listeners, and the
		// service then works out a city from it.
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
		try {
			// The store search sends the city code, so the map card is opened only once the
			// location has a city.
			waitFor(() -> location.getLocationInfo() != null && location.getLocationInfo().getCity() != null);
			StoreMapViewActivity map = open(cardList(PRODUCT), "超市A", StoreMapViewActivity.class);
			waitFor(() -> find(map.getWindow().getDecorView(), "超市A 文三路店") != null);
			String radii = "";
			// Every store-list call must carry the card's keyword and the city code; their radii
			// "d" are joined in call order.
			for (StandInServer.Call c : server.calls("mtop.life.position.getStoreList")) {
				assertEquals("超市A", c.arg("kw"));
				assertEquals("330100", c.arg("city"));
				radii += c.arg("d") + " ";
			}
			// "1 5 " means the first search at radius 1 was followed by one wider search at 5,
			// after which the store showed.
			assertEquals("1 5 ", radii);
		} finally {
			// Stops the updates and clears LocationService's static instance by reflection, so the
			// next test gets a new service even when an assertion failed.
			location.destroy();
			Field instance = LocationService.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	@Test
	public void propertiesCardListsNamesAndValues() {
		PropertiesActivity screen = open(cardList(PRODUCT), getString(R.string.card_title_productdetail),
				PropertiesActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.propertieslist);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		assertNotNull(find(list, "产地"));
		assertNotNull(find(list, "杭州"));
	}

	@Test
	public void onlineOfferOpensItsDetailThenItsMobilePage() {
		final AuctionDetailActivity detail = open(cardList(PRODUCT), "网店B", AuctionDetailActivity.class);
		// The open-web button is enabled once the detail reply has arrived, so price and seller
		// are filled in by then.
		waitFor(() -> detail.findViewById(R.id.aution_detail_open_web).isEnabled());
		assertEquals("￥1.20", ((TextView) detail.findViewById(R.id.auction_detail_price)).getText().toString());
		assertEquals("店B", ((TextView) detail.findViewById(R.id.auction_detail_seller)).getText().toString());
		// The offer id sent as nid is the same id that appears in the mobile page address.
		assertEquals("2002", server.calls("mtop.etao.auction.detail").get(0).arg("nid"));
		WebviewActivity web = open(detail, R.id.aution_detail_open_web, WebviewActivity.class);
		assertTrue(loaded(web).startsWith("http://a.m.taobao.com/i2002.htm?ttid="));
	}

	@Test
	public void linksOpenWithTtidAndSidAndOtherAppsTakeTheirSchemes() {
		Login.getInstance(app).setSid("sid-buyer");
		CardListActivity cards = cardList(PRODUCT);
		WebviewActivity web = open(cards, "活动", WebviewActivity.class);
		// Link URLs get MTOP_TTID and, when signed in, the sid appended as query parameters.
		assertEquals("http://m.taobao.com/act.htm?ttid=" + KakaApiProcesser.MTOP_TTID + "&sid=sid-buyer", loaded(web));
		web = open(cards, "矿泉水 550ml", WebviewActivity.class);
		// The search link carries the product title URL-encoded as "q", followed by the ttid.
		assertTrue(loaded(web).startsWith("http://s.m.taobao.com/search.htm?q=%E7%9F%BF%E6%B3%89%E6%B0%B4+550ml&ttid="));

		WebView view = (WebView) web.findViewById(R.id.webView);
		// While no installed app handles the scheme, the WebViewClient returns false and the
		// WebView loads the URL itself.
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "taobao://item?id=2002"));
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("taobao");
		// Registers an activity with a VIEW filter for the scheme. The client then starts that
		// activity with the URL and returns true.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.taobao.taobao", "Main"));
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.taobao.taobao", "Main"), filter);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "taobao://item?id=2002"));
		assertEquals("taobao://item?id=2002", shadowOf(web).getNextStartedActivity().getDataString());
	}

	@Test
	public void favouriteToggleWritesTheFavoriteTable() throws Exception {
		CardListActivity cards = cardList(PRODUCT);
		cards.findViewById(R.id.imgLike).performClick();
		// isFavority reads the favourite table; a second tap on the same button removes the row
		// again.
		assertTrue(KakaDbAdapter.getInstance().isFavority(PRODUCT));
		assertEquals(getString(R.string.collected), ShadowToast.getTextOfLatestToast());
		cards.findViewById(R.id.imgLike).performClick();
		assertFalse(KakaDbAdapter.getInstance().isFavority(PRODUCT));
	}

	@Test
	public void couponIsClaimedOnlyWhenSignedIn() {
		CardListActivity cards = cardList(PRODUCT);
		WebviewActivity web = open(cards, "网店C", WebviewActivity.class);
		assertTrue(loaded(web).startsWith("http://a.m.taobao.com/i2003.htm?ttid="));
		// Without a sid, the tap opens the page directly, makes no claim, and leaves the coupon
		// pending.
		assertTrue(server.calls("mtop.etao.kaka.quan.get").isEmpty());
		assertTrue(Quan.getInstance().isNeedQuanGet("2003"));

		Login.getInstance(app).setSid("sid-buyer");
		// With a sid, the same tap first sends the claim and only starts a screen after that, so
		// the wait covers the asynchronous claim.
		tap(find(cards.getWindow().getDecorView(), "网店C"));
		waitFor(() -> shadowOf(cards).peekNextStartedActivity() != null);
		StandInServer.Call claim = server.calls("mtop.etao.kaka.quan.get").get(0);
		assertEquals("q1 s9 etao sid-buyer", claim.arg("quanId") + " " + claim.arg("sellerId") + " "
				+ claim.arg("source") + " " + claim.arg("sid"));
		// The started screen gets the page address as its "url" extra, without the query that the
		// unsigned tap had.
		assertEquals("http://a.m.taobao.com/i2003.htm",
				shadowOf(cards).getNextStartedActivity().getStringExtra("url"));
	}

	// ---- the card list as the scan's product dialog opens it, and taps on it ----

	private CardListActivity cardList(String code) {
		// Runs the barcode search through KakaApiProcesser, parses the envelope with
		// CodeApiResponse and its data into ProductInfo, then passes the same extras the product
		// dialog passes.
		CodeApiResponse reply = new CodeApiResponse();
		reply.parseResult(new String(KakaApiProcesser.getInstance().syncSearchBarCode(0, code, "0,0").bytedata));
		ProductInfo product = JSONResultParser.parseBarSearch(reply.data);
		Intent intent = new Intent(app, CardListActivity.class).putExtra("code", code)
				.putExtra("title", product.title).putExtra("img", product.pic).putExtra("product", product);
		return Robolectric.buildActivity(CardListActivity.class, intent).setup().get();
	}

	/** Taps the view showing that text (a String) or with that id, and starts the screen that the tap asks for. */
	private static <T extends Activity> T open(Activity from, Object what, Class<T> type) {
		// A String is looked up as displayed text and anything else is used as an Integer view id.
		// The assertion fails when the tap starts a different activity than expected.
		tap(what instanceof String ? find(from.getWindow().getDecorView(), (String) what) : from.findViewById((Integer) what));
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private String getString(int id) {
		return app.getString(id);
	}

	private static void tap(View v) {
		// Text views inside a row are often not clickable themselves, so the tap goes to the
		// nearest clickable ancestor.
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	private static View find(View v, String text) {
		// Depth-first search: it returns the first TextView whose text equals the string exactly,
		// or null when none does.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static android.widget.ListAdapter rows(ListView list) {
		// The list's adapter is a HeaderViewListAdapter because of its header or footer views; the
		// screen's own adapter is the one wrapped inside it.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String loaded(WebviewActivity web) {
		// Robolectric's WebView shadow records the last URL passed to loadUrl.
		return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	private static void waitFor(BooleanSupplier done) {
		// Makes up to 500 turns, each sleeping 20 ms of real time and moving the looper 20 ms, so
		// about 10 s at most. The final assertion fails the test if the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(done.getAsBoolean());
	}
}
