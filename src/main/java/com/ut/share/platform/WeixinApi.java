/*
 * Wraps the Weixin SDK for one app ID. It registers the app on construction, reports whether the
 * installed client can take shares or timeline posts, and sends text or webpage messages to either
 * a chat session or the timeline.
 */
package com.ut.share.platform;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class WeixinApi {
	private IWXAPI api;
	
	public WeixinApi(Context context, String appID) {
		api = WXAPIFactory.createWXAPI(context, appID, true);
		api.registerApp(appID);
	}
	
	public boolean isInstalled() {
		return api.isWXAppInstalled() && api.isWXAppSupportAPI();
	}
	
	public boolean isTimelineSupported() {
		// Timeline posts also need the client's reported API level to reach a fixed minimum.
		return api.isWXAppInstalled() && api.isWXAppSupportAPI()
        && api.getWXAppSupportAPI() >= 0x21020001;
	}
	
	/**
	 * 分享文本
	 */
	public void sendText(String title, String text, boolean isTimeline) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.title = title;
        // The same text serves as both the message body and its description.
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = ShareHelper.buildTransaction("text");
        req.message = msg;
        // The flag chooses timeline or chat session; sendWebpage uses the same mapping.
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
	
	/**
     * 分享链接, 图片分享
     */
    public void sendWebpage(String title, String text, String picPath, String url, int thumbNailSize, boolean isTimeline) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = text;
        // Without a picture path no thumbnail is attached; otherwise one is built from the file
        // with thumbNailSize for both dimensions.
        if (picPath != null) {
	        Bitmap thumb = ShareHelper.createThumbnail(picPath, thumbNailSize, thumbNailSize, true);
	        msg.setThumbImage(thumb);
        }
        
    	SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = ShareHelper.buildTransaction("webpage");
        req.message = msg;
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
