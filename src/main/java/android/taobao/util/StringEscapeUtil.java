package android.taobao.util;

public class StringEscapeUtil {
	/**
	 * Replaces the HTML entities amp, lt, gt, quot, apos, nbsp and numeric ones (decimal or hex)
	 * by their characters; anything else stays as it is.
	 */
	public static String unescapeHtml(String str) {
		// Null and strings without '&' come back as the same instance, unchanged.
		if (str == null || str.indexOf('&') < 0) {
			return str;
		}
		StringBuilder sb = new StringBuilder(str.length());
		int i = 0;
		while (i < str.length()) {
			char c = str.charAt(i);
			int semi = c == '&' ? str.indexOf(';', i + 1) : -1;
			// The ';' must leave a non-empty name, so "&;" is copied as it stands.
			if (semi > i + 1) {
				int ch = entity(str.substring(i + 1, semi));
				if (ch >= 0) {
					sb.appendCodePoint(ch);
					i = semi + 1;
					continue;
				}
			}
			// An unknown entity keeps its '&', and scanning resumes at the next character, so the
			// rest is copied too.
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static int entity(String name) {
		if (name.equals("amp")) return '&';
		if (name.equals("lt")) return '<';
		if (name.equals("gt")) return '>';
		if (name.equals("quot")) return '"';
		if (name.equals("apos")) return '\'';
		if (name.equals("nbsp")) return 0xA0;
		if (name.charAt(0) == '#' && name.length() > 1) {
			try {
				// "#65" and "#x41" both give 65; a bare "#x" fails parsing and yields -1.
				int cp = (name.charAt(1) == 'x' || name.charAt(1) == 'X')
						? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
				// Code points out of range are refused here, so appendCodePoint never gets them.
				return Character.isValidCodePoint(cp) ? cp : -1;
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}
}
