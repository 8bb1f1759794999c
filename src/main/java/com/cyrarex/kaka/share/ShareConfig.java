/*
 * Defines the share constants, the auth-mode codes, the TYPE_SHARE enum and two builders of
 * ShareItem lists. ShareDialog turns these lists into one view per item, in list order.
 * getShareZoneItemList always returns the same four entries: SINA with web auth, then two WEIXING
 * entries and SHORT_MESSAGE with client auth. getShareFlysItemList always starts with the SINA
 * entry. It adds the two WEIXING entries only when the WEIXING client processor reports that it is
 * installed.
 */
package com.cyrarex.kaka.share;

import android.app.Activity;

import com.cyrarex.kaka.R;

import java.util.ArrayList;
import java.util.List;

public class ShareConfig {
	public static final String ACCESS_TOKEN = "key_access_token";
	public static final String KEY_APP_SECRET = "key_app_secret";
	public static final String KEY_SHARE_MESSAGE = "key_share_message";
	
	/**
	 * These are ShareItem.auth_type values, and ShareHandler branches on them. AUTH_WEB goes to a
	 * web-auth processor and AUTH_CLIENT to a client-auth processor. With any other value the
	 * dispatch methods do nothing and the token check returns false.
	 */
	public static final int AUTH_WEB = 0;
	public static final int AUTH_CLIENT = 1;
	
	public static final String APP_ID_WEIXING = "YOUR_WEIXIN_APP_ID";
	public static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
	public static final String SINA_REDIRECT_URL = "http://auth.example";
	
	/**
	 * ProcesserFactory picks a processor by this value, and generateContent and generatePicPath
	 * pick their text and picture rules by it.
	 */
	public static enum TYPE_SHARE {
		SINA, WEIXING, WXSCENE_TIME_LINE,SHORT_MESSAGE,QQ_ZONE;
	};
	
	public static List<ShareItem> getShareZoneItemList(){
		List<ShareItem> list = new ArrayList<ShareItem>();
		ShareItem item  = new ShareItem();
		item.auth_type = ShareConfig.AUTH_WEB;
		item.type = TYPE_SHARE.SINA;
		item.icon_id = R.drawable.global_logo_weibo;
		item.share_name = "新浪微博";
		list.add(item);
		
		item  = new ShareItem();
		item.auth_type = ShareConfig.AUTH_CLIENT;
		item.type = TYPE_SHARE.WEIXING;
		item.icon_id = R.drawable.global_logo_wechat;
		item.share_name = "微信好友";
		list.add(item);
		
		item  = new ShareItem();
		item.auth_type = ShareConfig.AUTH_CLIENT;
		item.type = TYPE_SHARE.WXSCENE_TIME_LINE;
		item.icon_id = R.drawable.global_logo_wechat;
		item.share_name = "微信朋友圈";
		list.add(item);

		item  = new ShareItem();
		item.auth_type = ShareConfig.AUTH_CLIENT;
		item.type = TYPE_SHARE.SHORT_MESSAGE;
		item.icon_id = R.drawable.global_logo_contact;
		item.share_name = "短信";
		list.add(item);

		return list;
	}
	
	public static List<ShareItem> getShareFlysItemList(Activity context){
		List<ShareItem> list = new ArrayList<ShareItem>();
		ShareItem item  = new ShareItem();
		item.auth_type = ShareConfig.AUTH_WEB;
		item.type = TYPE_SHARE.SINA;
		item.icon_id = R.drawable.global_logo_weibo;
		item.share_name = "新浪微博";
		list.add(item);
		
		// The processor is asked only whether it is installed. The SINA entry above is added
		// whatever the answer is.
		IClientAuthShareProcesser processer = ProcesserFactory.getClientAuthProcesser(TYPE_SHARE.WEIXING, context);
		boolean isInstalled = processer.isInstalled();
		if(isInstalled){
			item  = new ShareItem();
			item.auth_type = ShareConfig.AUTH_CLIENT;
			item.type = TYPE_SHARE.WEIXING;
			item.icon_id = R.drawable.global_logo_wechat;
			item.share_name = "微信好友";
			list.add(item);
			
			item  = new ShareItem();
			item.auth_type = ShareConfig.AUTH_CLIENT;
			item.type = TYPE_SHARE.WXSCENE_TIME_LINE;
			// This list uses a separate timeline icon, while getShareZoneItemList uses the WEIXING
			// icon for both entries.
			item.icon_id = R.drawable.global_logo_wechat_scene;
			item.share_name = "微信朋友圈";
			list.add(item);
		}

        return list;
}
}
