/*
 * Wraps the Wangxin IM SDK sender for one app ID, with an availability check and message requests.
 * Each send builds one message type, stamps a request ID from the current millisecond time and
 * hands it to the sender.
 */
package com.ut.share.platform;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.mobileim.sdk.openapi.ApiSender;
import com.alibaba.mobileim.sdk.openapi.IMApiFactory;
import com.alibaba.mobileim.sdk.openapi.MessageRequest;
import com.alibaba.mobileim.sdk.openapi.WWHorizontalMessage;
import com.alibaba.mobileim.sdk.openapi.WWLinkMessage;
import com.alibaba.mobileim.sdk.openapi.WWTextMessage;
import com.alibaba.mobileim.sdk.openapi.WWVerticalMessage;

public class WangxinApi {
	
	private ApiSender api;
	
	public WangxinApi(Context context, String appId){
		api = IMApiFactory.createApi(context, appId, true);
	}
	
	public boolean isAvailable() {
		// Both the signature check and the version check must pass.
		return api.checkSignature() && api.checkVersion();
	}
	
	public void sendTextOrLink(String text, String link) {
		MessageRequest req = null;
		// A link that is only whitespace counts as absent, which gives a plain text message.
		if (link != null && link.trim().length() > 0) {
			WWLinkMessage linkMessage = new WWLinkMessage();
			linkMessage.setText(text);
			linkMessage.setLink(link);
			req = new MessageRequest(linkMessage);
		} else {
			WWTextMessage textMessage = new WWTextMessage();
			textMessage.setText(text);
			req = new MessageRequest(textMessage);
		}

		if (req != null) {
			req.setRequestId(String.valueOf(System.currentTimeMillis()));
			api.send(req);
		}
	}
	
	public void sendMessage(String title, String text,
            Bitmap pic, String link, String layout) {
		MessageRequest req = null;
		// Only the exact layout value picks the vertical card; null or any other value gives the
		// horizontal card, which drops the title.
		if ("k_vertical".equals(layout)) {
			WWVerticalMessage verticalMessage = new WWVerticalMessage();
			verticalMessage.setTitle(title);
			verticalMessage.setText(text);
			verticalMessage.setImageBitmap(pic); 
			verticalMessage.setLink(link);
			req = new MessageRequest(verticalMessage);
		} else {
			WWHorizontalMessage horMessage = new WWHorizontalMessage();
			horMessage.setImageBitmap(pic);
			horMessage.setLink(link);
			horMessage.setText(text);
			req = new MessageRequest(horMessage);
			
		}

		if (req != null) {
			req.setRequestId(String.valueOf(System.currentTimeMillis()));
			api.send(req);
		}
    }
	
}
