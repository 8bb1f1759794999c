package android.taobao.push;

import android.taobao.agoo.client.DO.Message;

/**
 * Callback for delivered messages; on failure the status carries an error code and messages may be
 * null.
 */
public abstract interface MessageObserver
{
	/**
	 * 通知信息
	 * 
	 * @param status
	 *            - 调用服务的结果，网络错误时为 "ERROR_NETWORK"
	 * @param messages  
	 *            -  获取到的消息列表
	 * 
	 * @see android.taobao.agoo.client.DO.Message
	 */
	public abstract int onMessages(String status, Message[] messages);

}
