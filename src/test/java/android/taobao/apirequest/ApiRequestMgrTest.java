/*
 * Calls ApiRequestMgr's synchronous and asynchronous connect against StandInServer, started once
 * for the class from a JSON data file and stopped after every test has run. The first test posts a
 * signed form body over http. It checks the status, the reply envelope, and the reply headers that
 * syncConnect writes into the caller's header map. The second sends a signed GET over https and
 * blocks on a latch until the listener fires. The third checks two failures: the helper form
 * returns null for a missing page, and a refused port yields NETWORK_ERROR. The first two tests
 * call TaoSDK.init themselves before building requests.
 */
package android.taobao.apirequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.taobao.common.TaoSDK;

import com.cyrarex.kaka.login.LoginCheckcodeConnHelper;
import com.cyrarex.kaka.mtop.KakaApiRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.server.StandInServer;

// The JDK's TLS with the stand-in's trust store; under Robolectric's Conscrypt provider the JDK's TLS
// setup fails.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class ApiRequestMgrTest {
	/**
	 * Static, so all tests share one server from startServer.
	 */
	private static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The path is relative to the working directory, so the tests must run from the module
		// root.
		server = StandInServer.start("src/test/resources/android/taobao/apirequest/server-data.json");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void formPostOverHttpGetsEnvelopeAndReplyHeaders() throws Exception {
		TaoSDK.init(RuntimeEnvironment.getApplication(), "http://api.m.taobao.com/rest/api3.do?", "12345678",
				"ttid@kaka", "http");
		// As KakaApiProcesser.uploadUgc posts: the query of the signed URL as the body.
		KakaApiRequest request = new KakaApiRequest();
		request.addParams("api", "mtop.common.getTimestamp");
		ApiProperty property = new ApiProperty();
		property.setPostData(request.generatePostByte("http://api.m.taobao.com/rest/api3.do?"));
		Map<String, String> header = new HashMap<String, String>();
		// The map starts empty and is filled by syncConnect; the last two asserts read the reply
		// headers from it under lower-case names.
		property.setConnectionHeader(header);

		// Unlike the base given to generatePostByte, this URL has no trailing "?", since the
		// parameters travel in the body.
		ApiResult result = ApiRequestMgr.getInstance().syncConnect("http://api.m.taobao.com/rest/api3.do", property);

		assertEquals(200, result.resultCode);
		ApiResponse resp = new ApiResponse().parseResult(new String(result.bytedata, "UTF-8"));
		assertTrue(resp.success);
		// This value must match the one in server-data.json.
		assertEquals("1234567890123", resp.data.getString("t"));
		assertEquals("200", header.get("response-code"));
		assertTrue(header.get("content-type").startsWith("application/json"));
	}

	@Test
	public void asyncGetOverHttpsCallsListenerWithReply() throws Exception {
		TaoSDK.init(RuntimeEnvironment.getApplication(), "http://api.m.taobao.com/rest/api3.do?", "12345678",
				"ttid@kaka", "http");
		TaoApiRequest request = new TaoApiRequest();
		request.addParams("api", "com.taobao.client.sys.getAppToken");
		request.addDataParam("key", "tester");
		// A one-slot array, because the anonymous listener can only capture final locals and must
		// still hand the result back.
		final ApiResult[] arrived = new ApiResult[1];
		// onDataArrive releases the latch; await returns false after 20 seconds, failing the test
		// instead of hanging it.
		final CountDownLatch done = new CountDownLatch(1);

		ApiID id = ApiRequestMgr.getInstance().asyncConnect(
				request.generalRequestUrl("https://api.m.taobao.com/rest/api3.do?"), new AsyncDataListener() {
					public void onProgress(String desc, int size, int total) {
					}

					public void onDataArrive(ApiResult result) {
						arrived[0] = result;
						done.countDown();
					}
				});

		// asyncConnect returns its id at once, and the result arrives later on another thread.
		assertNotNull(id);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertTrue(arrived[0].isSuccess());
		ApiResponse resp = new ApiResponse().parseResult(new String(arrived[0].bytedata, "UTF-8"));
		assertTrue(resp.success);
		// Only checks that some token came back, not its value.
		assertTrue(resp.data.getString("token").length() > 0);
	}

	@Test
	public void failedRequestsReportStatusOrNetworkError() {
		// The helper form of syncConnect is given no property and must return null for a path the
		// server has no page for.
		assertNull(ApiRequestMgr.getInstance().syncConnect(
				new LoginCheckcodeConnHelper("http://api.m.taobao.com/no-such-page"), null));

		ApiProperty property = new ApiProperty();
		property.setRetryTimes(1);
		// Port 1 on the host is expected to refuse the connection; the retry count is 1.
		ApiResult refused = ApiRequestMgr.getInstance().syncConnect("http://api.m.taobao.com:1/rest/api3.do", property);
		assertEquals(ApiResult.NETWORK_ERROR, refused.resultCode);
		// A refused connection is reported as a network error with timeoutTime left at 0 and a
		// description set.
		assertEquals(0, refused.timeoutTime);
		assertNotNull(refused.description);
	}
}
