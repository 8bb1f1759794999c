package com.ut.share.platform;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.mobileim.sdk.openapi.WWHorizontalMessage;
import com.alibaba.mobileim.sdk.openapi.WWLinkMessage;
import com.alibaba.mobileim.sdk.openapi.WWTextMessage;
import com.alibaba.mobileim.sdk.openapi.WWVerticalMessage;
import com.alibaba.mobileim.sdk.openapi.b;
import com.alibaba.mobileim.sdk.openapi.c;
import com.alibaba.mobileim.sdk.openapi.d;

/**
 * Wraps the messaging SDK client; the client is created once per instance and every send goes
 * through it.
 */
public class WangxinApi {
	
	private b api;
	
	public WangxinApi(Context context, String appId){
		api = d.a(context, appId, true);
	}
	
	public boolean isAvailable() {
		// Both SDK checks must hold; either failing makes the platform unavailable.
		return api.ay() && api.az();
	}
	
	public void sendTextOrLink(String text, String link) {
		c req = null;
		// A null, empty or whitespace-only link falls back to a plain text message, so the link is
		// never set blank.
		if (link != null && link.trim().length() > 0) {
			WWLinkMessage linkMessage = new WWLinkMessage();
			linkMessage.setText(text);
			linkMessage.k(link);
			req = new c(linkMessage);
		} else {
			WWTextMessage textMessage = new WWTextMessage();
			textMessage.setText(text);
			req = new c(textMessage);
		}

		if (req != null) {
			// Each request is tagged with the current time in milliseconds, so two sends in the
			// same millisecond share a tag.
			req.j(String.valueOf(System.currentTimeMillis()));
			api.a(req);
		}
	}
	
	public void sendMessage(String title, String text,
            Bitmap pic, String link, String layout) {
		c req = null;
		// Only the exact string "k_vertical" picks the vertical layout; null or any other value
		// gives the horizontal one, which carries no title.
		if ("k_vertical".equals(layout)) {
			WWVerticalMessage verticalMessage = new WWVerticalMessage();
			verticalMessage.l(title);
			verticalMessage.setText(text);
			verticalMessage.setImageBitmap(pic); 
			verticalMessage.k(link);
			req = new c(verticalMessage);
		} else {
			WWHorizontalMessage horMessage = new WWHorizontalMessage();
			horMessage.setImageBitmap(pic);
			horMessage.k(link);
			horMessage.setText(text);
			req = new c(horMessage);
			
		}

		if (req != null) {
			req.j(String.valueOf(System.currentTimeMillis()));
			api.a(req);
		}
    }
	
}
