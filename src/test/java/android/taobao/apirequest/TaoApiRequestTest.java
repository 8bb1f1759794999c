/*
 * Builds request URLs with TaoApiRequest.generalRequestUrl and checks the query. It holds the
 * common parameters from TaoSDK.init (appKey, ttid), the request parameters, the data parameters
 * gathered into one "data" JSON, a timestamp "t" and an MD5 "sign". setUp installs a signer backed
 * by SecurityManager and tearDown removes it, so the static signer does not reach other tests.
 * Each expected sign is recomputed from the parameter values joined with "&" in a fixed order:
 * ecode, api, v, imei, sid, data, t, app key.
 */
package android.taobao.apirequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.taobao.common.TaoSDK;
import android.taobao.common.i.ISign;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaoApiRequestTest {
	private static final String BASE = "http://api.m.taobao.com/rest/api3.do?";

	@Before
	public void setUp() {
		TaoSDK.init(RuntimeEnvironment.getApplication(), BASE, "12345678", "ttid@kaka", "http");
		// As KakaApplication.onCreate sets the signer.
		TaoApiRequest.setISign(new ISign() {
			public String getSign(AbstractMap<String, String> map) {
				return SecurityManager.getInstance().getSign(0, map, "12345678");
			}
		});
	}

	@After
	public void tearDown() {
		TaoApiRequest.setISign(null);
	}

	static Map<String, String> query(String url) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		// Everything after the first '?' is split on '&', and each pair only at its first '=' so
		// that a value containing '=' stays whole.
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return q;
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		// MD5 over the GBK bytes, written as two lowercase hex digits per byte (byte 0x0a gives
		// "0a"), which is the form the request's sign takes.
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("gbk"))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	@Test
	public void signedUrlCarriesCommonParamsDataAndSign() throws Exception {
		TaoApiRequest request = new TaoApiRequest();
		request.addParams("api", "mtop.etao.kaka.barcode.search");
		request.addParams("v", "2.0");
		request.addParams("imei", "MzU2OTM4");
		request.addParams("ecode", "ec-1");
		// A null value keeps sid out of the URL, yet sid still holds an empty slot in the signed
		// string: the "&&" after the imei.
		request.addParams("sid", null);
		request.addDataParam("content", "6901234567892");
		request.addDataParam("type", "EAN_13");

		String url = request.generalRequestUrl(BASE);
		assertTrue(url.startsWith(BASE + "api="));
		Map<String, String> q = query(url);

		assertEquals("mtop.etao.kaka.barcode.search", q.get("api"));
		assertEquals("2.0", q.get("v"));
		assertEquals("12345678", q.get("appKey"));
		assertEquals("ttid@kaka", q.get("ttid"));
		JSONObject data = new JSONObject(q.get("data"));
		assertEquals("6901234567892", data.getString("content"));
		assertEquals("EAN_13", data.getString("type"));
		assertFalse(q.containsKey("ecode"));
		assertFalse(q.containsKey("sid"));
		assertFalse(q.containsKey("appSecret"));
		// The sign covers ecode even though the URL leaves it out.
		assertEquals(md5("ec-1&mtop.etao.kaka.barcode.search&2.0&MzU2OTM4&&" + q.get("data") + "&" + q.get("t")
				+ "&12345678"), q.get("sign"));
	}

	@Test
	public void requestWithoutVersionGetsStarAndStillSigned() throws Exception {
		TaoApiRequest request = new TaoApiRequest();
		request.addParams("api", "mtop.common.getTimestamp");
		Map<String, String> q = query(request.generalRequestUrl(BASE));

		// The URL gets "*" for v, while the signed string keeps empty slots for ecode, v, imei,
		// sid and data, which gives the five '&' after the api name.
		assertEquals("*", q.get("v"));
		assertFalse(q.containsKey("data"));
		assertEquals(md5("&mtop.common.getTimestamp&&&&&" + q.get("t") + "&12345678"), q.get("sign"));
	}
}
