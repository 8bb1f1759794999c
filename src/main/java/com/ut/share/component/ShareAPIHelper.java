/*
 * Builds a ShareData from the caller's page name, title, text, picture, link and custom
 * parameters, and on request attaches a QR code generator over that same data so the processor can
 * render it later.
 */
package com.ut.share.component;

import android.graphics.Bitmap;

import com.ut.share.data.ShareData;
import com.ut.share.data.ShareParam;
import com.ut.share.utils.QrCodeGenerator;

import java.util.Map;

public final class ShareAPIHelper {
	
	public static ShareData genShareData(String pageName, String title, String text, 
			String smsText, Bitmap pic, String link, boolean genQRCode, Bitmap centerLogo, 
			Map<ShareParam, Object> shareParams) {
        ShareData data = new ShareData();
        data.setShareInfo(pageName, title, null, text, link);
        data.setPic(pic);
        if (smsText != null) {
        	data.setMessageText(smsText);
        }
        data.setCustomParams(shareParams);
        if (genQRCode) {
        	// Both size arguments are fixed at 160.
        	QrCodeGenerator qrGenerator = new QrCodeGenerator(data, 160, 160);
        	if (centerLogo != null) {
        		qrGenerator.setCenterBitmap(centerLogo);
        	}
			data.setEncodeInfo(qrGenerator);
		}
		return data;
	}
	
}
