package android.taobao.push;

import android.taobao.agoo.client.DO.Message;
import android.taobao.agoo.client.DO.Subscibe;

import java.util.List;

/**
 * Callbacks for results of register, subscribe, content fetch, subscription update, bind and
 * unbind calls. MsgCenter implements it itself and relays each call to every registered observer;
 * the int return values are not read by MsgCenter.
 */
public abstract interface MsgCenterObserver
{
   /**
  * 通知返回的注册信息
  * @param status - 调用服务的结果
  */
	public abstract int onRegister(String status);

	/**
	 * 通知应用消息订阅的返回信息
	 * 
	 * @param status
	 *            - 调用服务的结果
	 * @param type
	 *            -- 订阅状态;
	 * @param data
	 *            -- 获取到的service返回对象列表
	 * 
	 * @see Subscibe.SUBSCRIBE_STATUS
	 */
	public abstract int onSubscribe(String status, Subscibe.SUBSCRIBE_STATUS type,
			List<Subscibe> data);
	
	/**
	 * 通过Id获取到的消息内容
	 * @param status - 调用服务的结果
	 * @param messages  
	 *            -  获取到的消息列表
	 * 
	 * @see android.taobao.agoo.client.DO.Message
	 */
	public abstract int onMessagesContent(String status, Message[] messages);

	/**
	 * 通知订阅信息更新后的返回消息
	 * 
	 * @param status
	 *            - 调用服务的结果
	 * @param type
	 *            -- 订阅状态;
	 * @param data
	 *            -- 获取到的service返回对象列表
	 * 
	 * @see Subscibe.SUBSCRIBE_STATUS
	 */
	public abstract int onUpdateSubscribe(String status, Subscibe.SUBSCRIBE_STATUS type,
			List<Subscibe> data);

	/**
	 * Delivers the status of a bind request.
	 */
	public abstract int onBind(String status);

	/**
	 * Delivers the status of an unbind request.
	 */
	public abstract int onUnbind(String status);



}
