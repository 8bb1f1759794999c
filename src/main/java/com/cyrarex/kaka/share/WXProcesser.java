/*
 * Shares text, web pages and images through the WeChat SDK. The constructor creates an IWXAPI for
 * the app id and registers it. Each share method builds a WXMediaMessage and wraps it in a
 * SendMessageToWX.Req with a transaction tag and a scene number, then sends it. The interface
 * methods pass scene 0, and subclasses reuse the *Impl methods with another scene. isInstalled,
 * isAccessTokenValid and bind only query the state of the client app.
 */
package com.cyrarex.kaka.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.taobao.util.StringUtils;

import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.Utils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.File;

public class WXProcesser implements IClientAuthShareProcesser {

	/**
	 * Longer edge, in pixels, of the thumbnails sized by getThumbHeight.
	 */
	public static final int THUMB_WIDTH = 60;
	IWXAPI api;
	Context context;

	public WXProcesser(Context context) {
		this.context = context;
		api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
		api.registerApp("YOUR_WX_APP_ID");
	}
	
	protected void shareContentImpl(String content,int scene) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
		WXTextObject textObj = new WXTextObject();
		textObj.text = content;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = content;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;
		req.scene = scene;
		api.sendReq(req);
		KakaLog.logDebug("share wx has send");
	}
	
	/**
	 * content must split on Utils.getSplit(), a regular expression for String.split, into at least
	 * three parts: title, description and page URL, in that order. Fewer parts throw
	 * ArrayIndexOutOfBoundsException. The context parameter shadows the field and is not used.
	 */
	public void shareContentWithPicImpl(final Context context,
			final String content, final String imgPath,int scene) {

		String[] sarray = content.split(Utils.getSplit());
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = sarray[2] == null ? "" : sarray[2];
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = sarray[0] == null ? "" : sarray[0];
		msg.description = sarray[1] == null ? "" : sarray[1];
		Bitmap thumb = null;
		// The thumbnail comes from the image file when the path is non-empty and the file exists;
		// otherwise the icon thumbnail from Utils is used.
		if(!StringUtils.isEmpty(imgPath)) {
			File imgFile = new File(imgPath);
			if(imgFile.exists()) {
				Bitmap bmp = android.graphics.BitmapFactory.decodeFile(imgPath);
				int[] imgSize = getThumbHeight(bmp.getWidth(), bmp.getHeight());
				thumb = Bitmap.createScaledBitmap(bmp, imgSize[0], imgSize[1], true);
				// createScaledBitmap can return the source bitmap itself when no scaling is
				// needed, so the source is recycled only when a new bitmap was made.
				if (thumb != bmp) {
					bmp.recycle();
				}
			} else {
				thumb = Utils.getIconThumb();
			}
		} else {
			thumb = Utils.getIconThumb();
		}
		msg.thumbData = Util.bmpToByteArray(thumb, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = scene
				;
		api.sendReq(req);
	}
	
	
	@Override
	public void shareContentWithPic(final Context context,
			final String content, final String imgPath) {
		shareContentWithPicImpl(context, content, imgPath, 0);
	}


	@Override
	public void shareContent(final Context context, String content) {
		shareContentImpl(content, 0);
	}

	@Override
	public void sharePic(String picPath) {
		sharePicImpl(picPath, 0);
	}

	@Override
	public boolean isInstalled() {
		return api.isWXAppInstalled() ;
	}

	/**
	 * The full bitmap goes into the image object and a thumbnail at most 60 pixels on its longer
	 * side into thumbData. The title and description are fixed strings.
	 */
	protected void sharePicImpl(String picPath, int scene) {
		Bitmap bmp = BitmapFactory.decodeFile(picPath);
		WXImageObject imgObj = new WXImageObject(bmp);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		msg.description="vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv";
		msg.title ="tttt";
		
		int[] imgSize = getThumbHeight(bmp.getWidth(), bmp.getHeight());
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, imgSize[0], imgSize[1], true);
		bmp.recycle();
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = scene;
		api.sendReq(req);
	}

	/**
	 * Scales width and height so the longer side becomes THUMB_WIDTH, keeping the aspect ratio and
	 * truncating to int. For 100x30 the scale is 3.33, giving 60x18; for 30x60 a scale of 0.5
	 * gives 30x60; a square gives 60x60.
	 */
	private int[] getThumbHeight(int width, int height) {
		float scale = (float) width / height;
		float actW;
		float actH;
		
		if (scale > 1) {
			actW = THUMB_WIDTH;
		} else {
			actW = THUMB_WIDTH * scale;
		}
		if (scale > 1) {
			actH = THUMB_WIDTH / scale;
		} else {
			actH = THUMB_WIDTH;
		}
		
		return new int[] {(int) actW, (int) actH};
	}
	
	/**
	 * Appends the current time in milliseconds to the message type, such as "img" followed by the
	 * millisecond count, so requests sent in different milliseconds get distinct tags.
	 */
	String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	@Override
	public boolean isAccessTokenValid() {
		return api.isWXAppInstalled() && api.isWXAppSupportAPI();
	}

	/**
	 * Reports only failures, with code 0 and a message for the user: the client is not installed,
	 * or the installed version lacks API support. When both checks pass, the listener is not
	 * called.
	 */
	@Override
	public void bind(Activity activity, OnClientBindBack listener) {
		if (!api.isWXAppInstalled()) {
			listener.onBack(0, "您没有安装微信客户端");
		} else if (!api.isWXAppSupportAPI()) {
			listener.onBack(0, "当前微信版本不支持");
		}
	}

}
