/*
 * Checks the store-and-load round trip for a session value. The bytes are DESede-encrypted with
 * the device IMSI bytes as the key, then Base64-encoded into one line of ISO-8859-1 text. Decoding
 * and decrypting under the same IMSI gives the value back. Under a different key, decryptMode
 * returns null rather than throwing. The Base64 helper uses the standard alphabet and writes no
 * line breaks.
 */
package android.taobao.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DESedeTest {

	// As Login and LoginInfoManager store a sid: DESede under the IMSI bytes, then Base64 text.
	private static String store(Context c, String value) throws Exception {
		byte[] out = DESede.encryptMode(PhoneInfo.getImsi(c).getBytes(), value.getBytes("ISO-8859-1"));
		// ISO-8859-1 maps each byte to exactly one char and back, so the bytes survive the trip
		// through a String unchanged.
		return new String(Base64.encodeBase64(out), "ISO-8859-1");
	}

	private static byte[] load(Context c, String stored) throws Exception {
		return DESede.decryptMode(PhoneInfo.getImsi(c).getBytes(), Base64.decodeBase64(stored.getBytes("ISO-8859-1")));
	}

	@Test
	public void storedSessionValueReadsBackUnderTheSameImsi() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		String sid = "1f9c2a7e0b3d4c5e6f708192a3b4c5d6e7f80912a3b4c5d6e7f8091";
		String stored = store(c, sid);

		assertFalse(stored.contains("\n"));
		assertEquals(sid, new String(load(c, stored), "ISO-8859-1"));
	}

	@Test
	public void storedValueDoesNotReadBackUnderAnotherImsi() throws Exception {
		byte[] out = DESede.encryptMode("460001234567890".getBytes(), "12345678".getBytes("ISO-8859-1"));
		// The same plaintext under another 15-digit key fails to decrypt, and decryptMode signals
		// this with null.
		assertNull(DESede.decryptMode("460009876543210".getBytes(), out));
	}

	@Test
	public void base64IsStandardOnOneLine() throws Exception {
		// This input is chosen so that the output holds both '/' and '+', which tells the standard
		// alphabet from the URL-safe one.
		assertEquals("aGk/Pz4+", new String(Base64.encodeBase64("hi??>>".getBytes())));
		assertEquals("hi??>>", new String(Base64.decodeBase64("aGk/Pz4+".getBytes())));
	}
}
