package android.taobao.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (ECB, PKCS5 padding). The key bytes, of any length, are cut or padded with zeros to
 * the 24 bytes that DESede needs, so an IMSI's 15 digits serve as a key.
 */
public class DESede {
	private static final String Algorithm = "DESede";

	/**
	 * Returns the encrypted bytes, or null when encryption fails.
	 */
	public static byte[] encryptMode(byte[] keybyte, byte[] src) {
		return doFinal(Cipher.ENCRYPT_MODE, keybyte, src);
	}

	/**
	 * Returns the decrypted bytes, or null when decryption fails (such as under another key).
	 */
	public static byte[] decryptMode(byte[] keybyte, byte[] src) {
		return doFinal(Cipher.DECRYPT_MODE, keybyte, src);
	}

	private static byte[] doFinal(int mode, byte[] keybyte, byte[] src) {
		try {
			byte[] key = new byte[24];
			// A 30-byte key keeps only its first 24 bytes. A null key throws here and gives null.
			System.arraycopy(keybyte, 0, key, 0, Math.min(keybyte.length, key.length));
			SecretKey deskey = new SecretKeySpec(key, Algorithm);
			// Encryption and decryption must use the same key bytes and this same transformation
			// name.
			Cipher c1 = Cipher.getInstance(Algorithm);
			c1.init(mode, deskey);
			return c1.doFinal(src);
		} catch (Exception e) {
			return null;
		}
	}
}
