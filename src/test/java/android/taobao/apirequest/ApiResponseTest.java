/*
 * Checks how ApiResponse.parseResult reads a gateway reply envelope. The first "ret" entry is
 * split at "::" into errCode and errInfo, success follows from that code, and data stays null when
 * the reply has no "data". parserRet can also be called alone on a ret array. A body that is not
 * JSON at all leaves success false with an empty code.
 */
package android.taobao.apirequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiResponseTest {

	@Test
	public void successEnvelopeGivesDataAndSuccessCode() throws Exception {
		ApiResponse resp = new ApiResponse().parseResult(
				"{\"api\":\"mtop.common.getTimestamp\",\"v\":\"*\",\"ret\":[\"SUCCESS::ok\"],\"data\":{\"t\":\"1400000000000\"}}");

		assertTrue(resp.success);
		assertEquals("SUCCESS", resp.errCode);
		assertEquals("ok", resp.errInfo);
		assertEquals("mtop.common.getTimestamp", resp.api);
		assertEquals("1400000000000", resp.data.getString("t"));
	}

	@Test
	public void errorRetSplitsIntoCodeAndText() {
		ApiResponse resp = new ApiResponse().parseResult(
				"{\"api\":\"a\",\"v\":\"1.0\",\"ret\":[\"ERR_SID_INVALID::session expired\",\"SUCCESS::x\"]}");
		assertFalse(resp.success);
		assertEquals("ERR_SID_INVALID", resp.errCode);
		assertEquals("session expired", resp.errInfo);
		assertNull(resp.data);

		// An entry with no "::" gives the whole string as the code and an empty text.
		resp.parserRet(new String[] {"FAIL_BIZ_MTOP_TOKEN_EXPIRE"});
		assertFalse(resp.success);
		assertEquals("FAIL_BIZ_MTOP_TOKEN_EXPIRE", resp.errCode);
		assertEquals("", resp.errInfo);
	}

	@Test
	public void bodyThatIsNoEnvelopeFailsWithEmptyCode() {
		ApiResponse resp = new ApiResponse().parseResult("<html>gateway error</html>");
		assertFalse(resp.success);
		assertEquals("", resp.errCode);
	}
}
