package android.taobao.util;

import java.security.MessageDigest;

public class StringHelper {
	/**
	 * MD5 of the GBK bytes of in, as 32 lower-case hex characters; null for null.
	 */
	public static String signgbk(String in) {
		if (in == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The digest is over the GBK encoding, so the same text hashed as UTF-8 gives a
			// different result.
			byte[] b = md.digest(in.getBytes("gbk"));
			StringBuilder hs = new StringBuilder();
			for (int n = 0; n < b.length; n++) {
				String stmp = Integer.toHexString(b[n] & 0xFF);
				if (stmp.length() == 1) {
					hs.append('0');
				}
				hs.append(stmp);
			}
			return hs.toString();
		} catch (Exception e) {
			// Any failure becomes an unchecked exception, and the cause is dropped.
			throw new RuntimeException("sign error !");
		}
	}
}
