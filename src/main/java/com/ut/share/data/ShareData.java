/*
 * Collects the content of one share: page name, title, subject, text, message text, plain and
 * tracked link, picture bitmap and URIs, a QR code generator, and per-platform custom parameters
 * keyed by ShareParam. Callers fill it through setShareInfo and the setters, and readers such as
 * QrCodeGenerator take the link and wrapped link from it.
 */
package com.ut.share.data;

import android.graphics.Bitmap;
import android.net.Uri;

import com.ut.share.SharePlatform;
import com.ut.share.utils.QrCodeGenerator;

import java.util.HashMap;
import java.util.Map;

public class ShareData {

	/** 页面名称 */
	private String mPageName;
	/** 标题 **/
	private String mTitle;

	/** 邮件主题或通用主题 */
	private String mSubject;

	/** 通用分享内容 **/
	private String mText;

	/** 消息内容 */
	private String mMessageText;

	/** 分享链接 **/
	private String mLink;

	/** 追踪链接，封装后的链接 */
	private String mWrappedLink;

	/** 图片 **/
	private Bitmap mPic;

	/** 图片url **/
	private Uri mPicUri;

	/** 二维码图url **/
	private Uri mQRCodeUri;

	/** 二维码生成 */
	private QrCodeGenerator mEncodeEntity;

	/** 按平台区分的自定义分享参数 */
	private Map<ShareParam, Object> mShareParams;

	public ShareData() {
		// The map is created here, so the custom-parameter methods never meet a null map.
		mShareParams = new HashMap<ShareParam, Object>();
	}

	/**
	 * 设置二维码生成类
	 * 
	 * @param content
	 */
	public void setEncodeInfo(QrCodeGenerator content) {
		mEncodeEntity = content;
	}

	/**
	 * @param messageText
	 *            the mMessageText to set
	 */
	public void setMessageText(String messageText) {
		this.mMessageText = messageText;
	}

	public void setPic(Bitmap pic) {
		mPic = pic;
	}

	/**
	 * @param wrappedLink
	 *            the mWrappedLink to set
	 */
	public void setWrappedLink(String wrappedLink) {
		this.mWrappedLink = wrappedLink;
	}

	public void setQRCodeUri(Uri uri) {
		mQRCodeUri = uri;
	}

	public void setPicUri(Uri uri) {
		mPicUri = uri;
	}

	public void setText(String text) {
		mText = text;
	}

	/**
	 * 添加指定平台的自定义参数
	 * 
	 * @param spt
	 * @param key
	 * @param value
	 */
	public void addCustomParam(SharePlatform spt, String key, Object value) {
		// getCustomParam looks values up with a fresh ShareParam, so retrieval depends on
		// ShareParam comparing equal for the same platform and key.
		ShareParam pk = new ShareParam(spt, key);
		mShareParams.put(pk, value);
	}

	public void setCustomParams(Map<ShareParam, Object> param) {
		// Merges into the existing map; matching keys are overwritten, other entries are kept, and
		// null or empty input changes nothing.
		if (param != null && !param.isEmpty()) {
			mShareParams.putAll(param);
		}
	}

	public Map<ShareParam, Object> getCustomParams() {
		// Returns the live map, so changes made by the caller write straight into this object.
		return mShareParams;
	}

	public Object getCustomParam(SharePlatform platform, String key) {
		ShareParam pk = new ShareParam(platform, key);
		return mShareParams.get(pk);
	}

	public void setShareInfo(String pageName, String title, String subject,
			String text, String link) {
		mPageName = pageName;

		mTitle = title;
		mSubject = subject;
		// Newlines become spaces, e.g. "a\nb" is stored as "a b", and null text is stored as "";
		// setText stores its argument without either step.
		if (text != null) {
			mText = text.replace('\n', ' ');
		} else {
			mText = "";
		}
		mLink = link;
	}

	public String getPageName() {
		return mPageName;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSubject() {
		return mSubject;
	}

	public String getText() {
		return mText;
	}

	public String getLink() {
		return mLink;
	}

	public String getMessageText() {
		return mMessageText;
	}

	public String getWrappedLink() {
		return mWrappedLink;
	}

	public Bitmap getPic() {
		return mPic;
	}

	public Uri getPicUri() {
		return mPicUri;
	}

	public Uri getQRCodeUri() {
		return mQRCodeUri;
	}

	public QrCodeGenerator getEncodeEntity() {
		return mEncodeEntity;
	}

}
