package com.cyrarex.kaka.push;

/**
 * Codes are consecutive, running 1 through 9; inserting a code in the chain shifts every later
 * value.
 */
public class AgooPushBusinessCode {

	/**
	 * 绑定别名，此业务用于跟生活成
	 */
	public static final int CODE_BIND = 1;

	/**
	 * 获取订阅配置, 此业务用于生活成
	 */
	public static final int CODE_GETSUBSCRIBE = CODE_BIND + 1;

	/**
	 * 下行消息推送(规则已经在应用层处理完毕), 此业务用于生活成
	 */
	public static final int CODE_MESSAGE = CODE_GETSUBSCRIBE + 1;

	/**
	 * 根据消息ID请求消息内容, 此业务用于生活成
	 */
	public static final int CODE_MESSAGECONTENT = CODE_MESSAGE + 1;

	/**
	 * 注册消息, 此业务用于生活成
	 */
	public static final int CODE_REGISTERED = CODE_MESSAGECONTENT + 1;

	/**
	 * 解绑别名, 此业务用于生活成
	 */
	public static final int CODE_UNBIND = CODE_REGISTERED + 1;

	/**
	 * 注销消息, 此业务用于生活成
	 */
	public static final int CODE_UNREGISTERED = CODE_UNBIND + 1;

	/**
	 * 更新订阅配置, 此业务用于生活成
	 */
	public static final int CODE_UPDATECONFIG = CODE_UNREGISTERED + 1;

	/**
	 * 更新订阅, 此业务用于生活成
	 */
	public static final int CODE_UPDATESUBSCRIBE = CODE_UPDATECONFIG + 1;

}
