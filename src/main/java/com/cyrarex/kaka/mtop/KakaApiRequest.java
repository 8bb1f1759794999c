/*
 * Turns the request URL built by TaoApiRequest into a POST body: the query string after the '?',
 * encoded as UTF-8 bytes.
 */
package com.cyrarex.kaka.mtop;

import android.taobao.apirequest.TaoApiRequest;

import java.io.UnsupportedEncodingException;

public class KakaApiRequest extends TaoApiRequest {
	
	public byte[] generatePostByte(String urlHost) {
		String url = super.generalRequestUrl(urlHost);
		// With no '?', indexOf gives -1, so substring(0) keeps the whole URL.
		url = url.substring(url.indexOf("?")+1);
		byte[] ret = null;
		try {
			ret = url.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		 
		return ret;
	}
}
