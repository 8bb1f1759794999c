/*
 * Callback for web-auth shares: completion, an I/O failure with its URL, or an error with codes.
 */
package com.cyrarex.kaka.share;

import com.cyrarex.kaka.share.ShareConfig.TYPE_SHARE;

import java.io.IOException;

public interface ShareListener {
	void onComplete(String s);
	
    void onIOException(IOException e,String url);
    
    void onError(int code,TYPE_SHARE type,int subCode, String msg);
}
