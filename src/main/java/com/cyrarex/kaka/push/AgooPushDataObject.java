package com.cyrarex.kaka.push;

/**
 * push消息生存周期数据对象
 *
 */
public class AgooPushDataObject {
	
	/**
	 * 返回的业务编码
	 */
	public int agooPushBusinessCode;
	
	/**
	 * 返回的错误编码
	 */
	public String agooRetCode;

}
