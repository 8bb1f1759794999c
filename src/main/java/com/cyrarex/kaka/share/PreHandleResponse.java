/*
 * Plain holder pairing a url string with a ShareItem.
 */
package com.cyrarex.kaka.share;

public class PreHandleResponse {

	// return url
	public String url;

	public ShareItem item;
}
