/*
 * Wraps a check-code image URL for the request manager: getApiUrl returns it, logging an error if
 * it is null or blank, and syncPaser hands the raw response bytes back for decoding.
 */
package com.cyrarex.kaka.login;

import android.taobao.apirequest.ConnectorHelper;
import android.taobao.util.TaoLog;

/**
 * 登录验证码图片连接器 其中比较重要的方法有两个
 * getApiUrl():返回验证码图片的URL地址
 * syncPaser(byte[]):直接返回图片的原始数据
 */
public class LoginCheckcodeConnHelper implements ConnectorHelper {
	private String mUrl = null;

	public LoginCheckcodeConnHelper(String url) {
		this.mUrl = url;
	}

	/*
	 * 获得该请求的API URL地址
	 */
	@Override
	public String getApiUrl() {
		if (mUrl == null || mUrl.trim().length() == 0) {
			TaoLog.Loge("Etao", "login:check code url is illegal");
		}
		return mUrl;
	}

	/*
	 * 将接口的返回内容原样返回
	 */
	public Object syncPaser(byte[] all) {
		return all;
	}

}
