/*
 * Exercises MTOPConnectorHelper in both directions. A request bean given to setInputObj becomes
 * the query of getApiUrl, with the bean's API name and version as "api" and "v", and its fields as
 * the "data" JSON. The session from updateSid goes both into the query and into that JSON, and a
 * sign is added. In the other direction, syncPaser turns reply bytes into an ApiResult whose data
 * is the response class named at construction. TaoSDK.init supplies the base URL, app key and ttid
 * before the URL is built.
 */
package android.taobao.apirequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.taobao.agoo.client.DO.Subscibe;
import android.taobao.common.TaoSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MTOPConnectorHelperTest {

	@Test
	public void requestBeanBecomesApiVersionAndDataJson() throws Exception {
		TaoSDK.init(RuntimeEnvironment.getApplication(), "http://api.m.taobao.com/rest/api3.do?", "12345678",
				"ttid@kaka", "http");
		Subscibe sub = new Subscibe();
		sub.setName("news");
		sub.setSubscribe(true);
		List<Subscibe> list = new ArrayList<Subscibe>();
		list.add(sub);
		mtop.push.subscribe.update.Request request = new mtop.push.subscribe.update.Request();
		request.setDevice_id("dev-1");
		request.setStatus("2");
		request.setMsg_types(list);

		MTOPConnectorHelper ch = new MTOPConnectorHelper(mtop.push.subscribe.update.Response.class,
				"http://api.m.taobao.com/rest/api3.do?");
		ch.setInputObj(request);
		ch.updateSid("sid-9");
		// query is the helper in TaoApiRequestTest: it splits the URL after '?' and URL-decodes
		// each key and value.
		Map<String, String> q = TaoApiRequestTest.query(ch.getApiUrl());

		assertEquals("mtop.push.subscribe.update", q.get("api"));
		assertEquals("1.0", q.get("v"));
		assertEquals("sid-9", q.get("sid"));
		assertTrue(q.containsKey("sign"));
		JSONObject data = new JSONObject(q.get("data"));
		assertEquals("dev-1", data.getString("device_id"));
		assertEquals("sid-9", data.getString("sid"));
		// API_NAME is not copied into data, although the api parameter carries the request's API
		// name.
		assertFalse(data.has("API_NAME"));
		// A list field goes in as a JSON array of its beans.
		assertEquals("news", data.getJSONArray("msg_types").getJSONObject(0).getString("name"));
	}

	@Test
	public void replyParsesIntoTypedResultWithRetCode() {
		// A null base URL is enough here, because this test only parses replies.
		MTOPConnectorHelper ch = new MTOPConnectorHelper(mtop.push.device.register.Response.class, null);
		ApiResult ok = (ApiResult) ch.syncPaser(("{\"api\":\"mtop.push.device.register\",\"v\":\"1.0\","
				+ "\"ret\":[\"SUCCESS::ok\"],\"data\":{\"push_key\":\"pk-1\"}}").getBytes());
		assertTrue(ok.isSuccess());
		assertTrue(ok.isApiSuccess());
		mtop.push.device.register.Data data = (mtop.push.device.register.Data) ((BaseOutDo) ok.data).getData();
		assertEquals("pk-1", data.getPush_key());

		ApiResult denied = (ApiResult) ch.syncPaser(
				"{\"ret\":[\"ER_USER_PUSHTOKEN_INVALID::bad token\"]}".getBytes());
		// isSuccess means the reply parsed and isApiSuccess means the ret code was a success, so
		// an error reply still parses, with its code and text split at "::".
		assertTrue(denied.isSuccess());
		assertFalse(denied.isApiSuccess());
		assertEquals("ER_USER_PUSHTOKEN_INVALID", denied.errCode);
		assertEquals("bad token", denied.errDescription);

		// Bytes that are not JSON give an ApiResult whose isSuccess is false, not an exception.
		assertFalse(((ApiResult) ch.syncPaser("not json".getBytes())).isSuccess());
	}
}
