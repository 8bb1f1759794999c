/*
 * Runs ExpressCodeResolver.requestExpress against a local StandInServer fed from a JSON file. It
 * checks the Message posted to a main-looper Handler: arg1 1 with one ExpressResult per company
 * that knows the code, or arg1 0 with no object. The server starts once for the class and stops
 * after it. request pumps the main looper until a reply arrives.
 */
package com.cyrarex.kaka.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyrarex.kaka.KakaApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import stubs.server.StandInServer;

/**
 * Turns off Robolectric's Conscrypt provider so the plain JDK networking stack serves the
 * requests.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = KakaApplication.class)
@RunWith(RobolectricTestRunner.class)
public class ExpressCodeResolverTest {
	private static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The path is relative to the working directory, so the tests are run from the module
		// root.
		server = StandInServer.start("src/test/resources/com/cyrarex/kaka/express/express-data.json");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The scanned code as a mail number: each company that knows it, with its trace and orders; else nothing. */
	@SuppressWarnings("unchecked")
	@Test
	public void mailtraceReplyGivesCompaniesOrNothing() throws Exception {
		Message found = request("1200000000002");
		assertEquals(1, found.arg1);
		List<ExpressResult> results = (List<ExpressResult>) found.obj;
		assertEquals(2, results.size());
		// The first company is expected to carry the scanned code and one order id. Its first
		// trace entry holds a description and its second a time.
		ExpressResult sto = results.get(0);
		assertEquals("申通", sto.companyName);
		assertEquals("1200000000002", sto.mExpressCode);
		assertEquals(Arrays.asList("300001"), sto.orderList);
		assertEquals("派送中", sto.selections.get(0).desc);
		assertEquals("2023-11-13 18:30:00", sto.selections.get(1).time);
		// The second company knows the code but has no orders; its list is empty, not null.
		assertEquals(0, results.get(1).orderList.size());

		Message unknown = request("4400000000000");
		assertEquals(0, unknown.arg1);
		assertNull(unknown.obj);
	}

	/**
	 * Sends one request and waits up to 500 rounds of 20 ms, about 10 seconds, idling the main
	 * looper each round so the handler runs. If no reply came, got.get(0) throws.
	 */
	private static Message request(String code) throws InterruptedException {
		final List<Message> got = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain(msg) keeps a copy, because the looper recycles the original after
				// handleMessage returns.
				got.add(Message.obtain(msg));
			}
		};
		new ExpressCodeResolver().requestExpress(handler, code);
		for (int i = 0; i < 500 && got.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return got.get(0);
	}
}
