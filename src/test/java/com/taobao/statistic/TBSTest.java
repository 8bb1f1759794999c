/*
 * Tests TBS statistics from init to upload. After turnOnSecuritySDKSupport, init installs
 * CrashReporter as the default uncaught-exception handler, page events are recorded, and uninit
 * starts the Yolanda service with an upload URL. The test points that URL at a local JDK
 * HttpServer, runs the service, checks the posted JSON records and waits for the stored handlers
 * to drain. Without that support, init stops early and no service starts. tearDown resets the
 * default handler and stops the server after each test.
 */
package com.taobao.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taobao.statistic.core.RuntimeContext;
import com.taobao.statistic.module.crash.CrashReporter;
import com.taobao.statistic.module.data.Yolanda;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TBSTest {
	/**
	 * The Robolectric application, used as the TBS environment and to read the services it starts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@After
	public void tearDown() {
		// turnOff restores only a previous handler that is not null, and a JVM has none
		Thread.setDefaultUncaughtExceptionHandler(null);
		// The server exists only if a test got as far as creating it.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void eventsOfASessionArePostedByTheUploadServiceThatUninitStarts() throws Exception {
		TBS.setEnvironment(app);
		TBS.turnOnSecuritySDKSupport();
		TBS.init();
		// Init with security support replaces the JVM default uncaught-exception handler with
		// CrashReporter.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
		TBS.Page.create("Page_Scan");
		TBS.Page.enter("Page_Scan");
		TBS.Page.buttonClicked("Torch_Button");
		TBS.Page.leave("Page_Scan");
		TBS.uninit();

		// Robolectric records the service start instead of running it, so the test starts Yolanda
		// by hand below.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(Yolanda.class.getName(), intent.getComponent().getClassName());
		// The upload URL carries the package name as its ak value.
		assertTrue(intent.getStringExtra("url").startsWith("http://statistics.example/upload?ak=" + app.getPackageName()));

		final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
		// Port 0 lets the system choose a free port, read back through getAddress.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/upload", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				// Reads the whole request body, byte by byte, into the buffer.
				for (int b = in.read(); b >= 0; b = in.read()) {
					body.write(b);
				}
				bodies.add(body.toString("UTF-8"));
				// A length of -1 sends the 200 with no response body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		// Replacing the url extra sends the upload to the local server.
		intent.putExtra("url", "http://localhost:" + server.getAddress().getPort() + "/upload");
		// create followed by startCommand runs the service the way the system would after
		// startService.
		Robolectric.buildService(Yolanda.class, intent).create().startCommand(0, 1);

		// Uninit closes the batch so far before its own events: init, page start, click and end;
		// then uninit, resident time and the break of the page still open.
		Set<String> events = new HashSet<String>();
		// Two posts are expected, each a JSON array of records with page, id and args. The set
		// ignores order within and across them.
		for (int batch = 0; batch < 2; batch++) {
			String body = bodies.poll(10, TimeUnit.SECONDS);
			assertNotNull(body);
			JSONArray records = new JSONArray(body);
			for (int i = 0; i < records.length(); i++) {
				JSONObject r = records.getJSONObject(i);
				// Each key is page, id and first arg, for example 'Page_Scan 2101 Torch_Button'
				// for the click. optString gives '' when args is empty, hence the trailing space
				// after 1009.
				events.add(r.getString("page") + " " + r.getInt("id") + " " + r.getJSONArray("args").optString(0));
			}
		}
		assertTrue(events.toString(), events.contains("Page_UsertrackInit 1009 "));
		assertTrue(events.contains("Page_Scan 2001 0"));
		assertTrue(events.contains("Page_Scan 2101 Torch_Button"));
		assertTrue(events.contains("Page_Scan 2002 0"));
		assertTrue(events.contains("Page_UsertrackUninit 1010 1"));
		assertTrue(events.contains("Page_Scan 2003 0"));

		// Storage is opened with the resourceIdentifier the intent carries. The loop waits up to
		// 50 rounds of 100 ms for the service to empty the HANDLERS list.
		RuntimeContext.Storage storage = new RuntimeContext.Storage(intent.getStringExtra("resourceIdentifier"));
		for (int i = 0; i < 50 && !storage.getHandlers(RuntimeContext.Storage.HANDLERS).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(storage.getHandlers(RuntimeContext.Storage.HANDLERS).isEmpty());
	}

	@Test
	public void withoutAppKeyInitStopsAtTheCheckAndNothingIsKept() {
		TBS.setEnvironment(app);
		TBS.init();
		// No CrashReporter means init stopped at the check; after uninit, no service was started.
		assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
		TBS.Page.enter("Page_Scan");
		TBS.uninit();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
