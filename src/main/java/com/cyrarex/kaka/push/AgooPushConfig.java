package com.cyrarex.kaka.push;

import android.taobao.agoo.client.DO.Subscibe;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.util.Utils;

/**
 * 生活成push消息业务配置
 * 
 */
public final class AgooPushConfig {
	
	/**
	 * 生活成应用版本
	 */
	public static String AGOOPUSH_VERSION = Utils.getAppVersionName(KakaApplication.getContext());
	
	/**
	 * 允许推送起始时间（单位：秒）
	 */
	public static int AGOOPUSH_STARTTIME = 9 * 60 * 60;
	
	/**
	 * 允许推送截止时间（单位：秒）
	 */
	public static int AGOOPUSH_ENDTIME = 21 * 60 * 60;
	
	/**
	 * 允许推送拉取间隔（单位：秒）
	 */
	public static int AGOOPUSH_INTERVAL = 10 * 60;
	
	/**
	 * 是否只拉取消息头部0:true 1:false（默认：0）
	 */
	public static int AGOOPUSH_HEADONLY = 0;
	
	/**
	 * 后台运行状态 -- true
	 */
	public static final String AGOOPUSH_BACKGROUND_TRUE = "1";
	
	/**
	 * 后台运行状态 -- false
	 */
	public static final String AGOOPUSH_BACKGROUND_FALSE = "0";
	
	/**
	 * 订阅的消息类型，默认ALL(全部)
	 */
	public static Subscibe.SUBSCRIBE_TYPE AGOOPUSH_SUBSCRIBE_TYPE = Subscibe.SUBSCRIBE_TYPE.ALL;
	
	/**
	 * 推送消息状态，默认INTERVAL(间隔方式)
	 */
	public static Subscibe.SUBSCRIBE_STATUS AGOOPUSH_SUBSCRIBE_STATUS = Subscibe.SUBSCRIBE_STATUS.INTERVAL;
	
}
