package android.taobao.util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption of the login password under the server's public key. The server hands the key
 * as the hex digits of its modulus; the public exponent is 65537.
 */
public class RSAUtil {
	public static RSAPublicKey pubKey;

	public static RSAPublicKey generateRSAPublicKey(String modulus) throws Exception {
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		// The modulus arrives as base-16 digits, so "ff" gives 255; the exponent is fixed and is
		// not taken from the server.
		RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulus, 16), BigInteger.valueOf(65537));
		return (RSAPublicKey) keyFactory.generatePublic(spec);
	}

	/**
	 * Encrypts the UTF-8 bytes of text under pubKey (PKCS#1 padding) and returns the cipher text
	 * as lower-case hex characters.
	 */
	public static byte[] encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, pubKey);
		byte[] b = cipher.doFinal(text.getBytes("UTF-8"));
		StringBuilder hs = new StringBuilder();
		for (int n = 0; n < b.length; n++) {
			// Masking turns the signed byte into 0..255, so -1 gives "ff" rather than a negative
			// number.
			String stmp = Integer.toHexString(b[n] & 0xFF);
			// One digit is padded, so 10 gives "0a" and every byte yields exactly two characters.
			if (stmp.length() == 1) {
				hs.append('0');
			}
			hs.append(stmp);
		}
		// The hex text itself is returned as bytes, so a 128-byte cipher text gives 256 bytes.
		return hs.toString().getBytes("UTF-8");
	}
}
