/*
 * Holds the data for one share target: auth mode, TYPE_SHARE, icon resource and label. It also
 * carries the share data that ShareDialog attaches at click time. Equality compares auth mode,
 * type and share data, and falls back to identity.
 */
package com.cyrarex.kaka.share;

import android.content.Context;

import com.cyrarex.kaka.share.ShareConfig.TYPE_SHARE;

public class ShareItem {
	
	public int auth_type;
	public TYPE_SHARE type;
	public int icon_id;
	public String share_name;
	/**
	 * ShareHandler casts this to a List of ShareContent, so it is untyped here but must hold that
	 * shape before sharing.
	 */
	private Object shareData;
	public boolean isAccessTokenValid(Context contex){
		return ShareHandler.isAccessTokenValid(type,auth_type,contex);
	}
	
	public void setShareData(Object bundle){
		this.shareData = bundle;
	}
	
	public Object getShareData(){
		return shareData;
	}
	
	@Override
	public boolean equals(Object o){
		boolean result = false;
		if(o instanceof ShareItem){
			ShareItem paramItem = (ShareItem) o;
			result = (paramItem.auth_type == this.auth_type &&
					  paramItem.type == this.type &&
					  (shareData == null ? paramItem.shareData == null
							  : shareData.equals(paramItem.shareData)));
					  
			if(!result){
				result = super.equals(o);
			}
		}
		
		return result;
	}
}
