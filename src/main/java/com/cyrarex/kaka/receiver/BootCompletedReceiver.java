/*
 * Re-registers with the Agoo push service after the device boots. onReceive accepts only the
 * boot-completed action and hands a BootRunnable to a SingleTask. The runnable checks a build
 * flag. If the flag is set, it registers the device with the push window and interval from
 * AgooPushConfig and starts both push services; otherwise it ends the app's own process.
 */
package com.cyrarex.kaka.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.taobao.agoo.client.AgooRegistrar;
import android.taobao.agoo.service.AgooService;
import android.taobao.deviceid.DeviceIDManager;
import android.taobao.threadpool2.SingleTask;

import com.cyrarex.kaka.AgooIntentService;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.push.AgooPushConfig;
import com.cyrarex.kaka.util.BuiltConfig;
import com.cyrarex.kaka.util.KakaLog;

import java.util.HashMap;

/**
 * 设备重启后统一接收此消息
 */
public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// Other actions delivered to this receiver are ignored.
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			
			new SingleTask(new BootRunnable(context), 1).start();
		}
	}
	
	/**
	 * 接收到系统重启消息，重新注册push消息，从而保证push消息能及时得到推送
	 */
	class BootRunnable implements Runnable {
		private Context context;
		
		public BootRunnable(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			
			// 判断push消息是否是后台推送消息
			if (BuiltConfig.getBoolean(R.string.isbackgroudpush)) {
				
				// The registration map sends start 32400 and end 75600 seconds (9 and 21 hours), a
				// 600-second pull interval and head-only flag 0, each as a decimal string. It also
				// sends the device id returned for the MTOP app key.
				KakaLog.logDebug("!!!!!!!!!boot complete register");
				
				// 1、参数配置
				HashMap<String, String> param = new HashMap<String, String>();
				// 2、允许推送起始时间（单位：秒）
				param.put("start_time", String.valueOf(AgooPushConfig.AGOOPUSH_STARTTIME));
				// 3、允许推送截止时间（单位：秒）
				param.put("end_time", String.valueOf(AgooPushConfig.AGOOPUSH_ENDTIME));
				// 4、允许推送拉取间隔（单位：秒）
				param.put("pull_interval", String.valueOf(AgooPushConfig.AGOOPUSH_INTERVAL));
				// 5、是否只拉取消息头部0:true 1:false（默认：0）
				param.put("msg_head_only", String.valueOf(AgooPushConfig.AGOOPUSH_HEADONLY));
				// 6、获取设备号信息
				param.put("device_id", DeviceIDManager.getInstance().getLocalDeviceID(context, KakaApiProcesser.MTOP_APPKEY));
				// 7、调用Agoo客户端注册接口
				AgooRegistrar.register(context, KakaApiProcesser.MTOP_APPKEY, AgooPushConfig.AGOOPUSH_VERSION, param);
				
				/*
				 * 手动启动push service服务(agoo的Service服务)
				 */
				Intent intentService = new Intent(context, AgooIntentService.class);
				// After registration, the app's intent service is started first and Agoo's own
				// service second.
				context.startService(intentService);
				
				Intent pushService = new Intent(context, AgooService.class);
				context.startService(pushService);
				
			} else {
				// 消息不是后台消息，则直接进程杀死, 则其它的service和thread全部都被杀死
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}
}
