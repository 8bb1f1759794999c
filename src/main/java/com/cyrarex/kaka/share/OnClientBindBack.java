/*
 * Callback for a client bind result, carrying a code and a token string.
 */
package com.cyrarex.kaka.share;

public interface OnClientBindBack {

	public void onBack(int code, String token);
	
}
