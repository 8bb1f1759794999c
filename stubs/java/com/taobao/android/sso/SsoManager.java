// Stand-in for the single sign-on service's manager: only its refusal of a client it does not trust.
package com.taobao.android.sso;

public class SsoManager {

	public static class UnauthorizedAccessException extends Exception {
		private static final long serialVersionUID = 1L;

		public UnauthorizedAccessException(String message) {
			super(message);
		}
	}
}
