/*
 * Tells the Agoo receiver base class, by fully qualified name, which intent service handles
 * incoming push messages.
 */
package com.cyrarex.kaka.receiver;

import android.content.Context;
import android.taobao.agoo.client.AgooBroadcastReceiver;

/**
 * 接收并处理push的相关消息
 */
public class AgooPushBroadcastReceiver extends AgooBroadcastReceiver {
	@Override
	protected String getIntentServiceClassName(Context context) {
		return "com.cyrarex.kaka.AgooIntentService";
	}
}
