/*
 * Sends a usage report at most once per calendar day, retrying in the background until it
 * succeeds. UsedTickerTask compares today's yyyy-MM-dd date with last_use_date in the use_time
 * preferences and starts a SingleTask running this object when the dates differ or none is saved.
 * run waits up to 60 s for a device ID, then requests every 10 s until a response contains
 * "success". On success it saves today's date, calls Utils.setUsedTicker and ends the loop.
 * getInstance shares one instance, so its running flag can stop a second start while a loop is
 * active.
 */
package com.cyrarex.kaka.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.deviceid.DeviceIDManager;
import android.taobao.threadpool2.SingleTask;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.mtop.KakaApiProcesser;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UsedTickerTaskThread implements Runnable {

	/**
	 * Singleton shared by getInstance; once Destory clears it, the next getInstance builds a fresh
	 * instance with both flags reset.
	 */
	private static UsedTickerTaskThread kakaUsedTickerTask = null;
	private boolean isDoWhile = true;
	
	/**
	 * Set true inside run and false only after a successful report; UsedTickerTask starts nothing
	 * while it is true.
	 */
	private boolean running = false;
	/**
	 * Drops only the reference; a loop already running keeps going on the old instance.
	 */
	public static synchronized void Destory() {
		kakaUsedTickerTask = null;
	}

	public static synchronized UsedTickerTaskThread getInstance() {
		if (kakaUsedTickerTask == null) {
			TaoLog.Logd("syscheck", "syschecke uvTask is null:");
			kakaUsedTickerTask = new UsedTickerTaskThread();
		}
		return kakaUsedTickerTask;
	}

	public void UsedTickerTask() {
		TaoLog.Logd("syscheck", "syscheck UsedTickerTask begin: running"+running);
		if(Utils.UsedTicker()>0) {
		}
		if (!running) {		
			// Dates are compared as yyyy-MM-dd strings in the default time zone, so a report is
			// due once per calendar day.
			SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
			SharedPreferences settings = KakaApplication.getContext().getSharedPreferences("use_time", Context.MODE_PRIVATE);
			String beforeDay = settings.getString("last_use_date", null);
			TaoLog.Logd("syscheck","syscheck last_use_date:"+beforeDay);
			if(beforeDay!=null) {

				Date nowDate = new Date();
				
				TaoLog.Logd("syscheck","syscheck now:"+dateFormater.format(nowDate)+" before:"+beforeDay);
				
				if (!dateFormater.format(nowDate).equals(beforeDay)) {// 和上次使用时间不同

					TaoLog.Logd("syscheck","syscheck thread begin1");
					// Both branches start the same task: one when the date has changed, the other
					// when no date was ever saved.
					SingleTask usedTicker = new SingleTask(this, 1);
					usedTicker.start();
				}
			} else {
				TaoLog.Logd("syscheck","syscheck thread begin2");
				SingleTask usedTicker = new SingleTask(this, 1);
				usedTicker.start();
			}
			
		}
	}

	@Override
	public void run() {
		TaoLog.Logd("syscheck","init syschecke begin:");
		running = true;
		try {
			int i = 0;
			// Waits at most 20 rounds of 3 s for a non-empty device ID, ending early if
			// setDoWhile(false) was called. An exception only ends the wait; the request loop
			// still runs.
			while(TextUtils.isEmpty(DeviceIDManager.getInstance().getDeviceID(KakaApplication.getContext(), KakaApiProcesser.MTOP_APPKEY).get())&& isDoWhile&&i < 20){
				TaoLog.Logd("syscheck","syschecke nodeviceId sleep  3000:");
				Thread.sleep(3000);
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The do-while sends at least one request even if isDoWhile is already false.
		do {
			try {
				TaoLog.Logd("syscheck","syschecke do while:");
				UsedTickerConnectorHelper  checker = new UsedTickerConnectorHelper();
				ApiProperty prop = new ApiProperty();
				prop.setPriority(1);
				
				Object object = ApiRequestMgr.getInstance().syncConnect(checker, prop);
				// Any exception here, including a failed cast or a null result, is logged, and the
				// loop retries after the sleep.
				String result = (String) object;
				// Any response containing "success" counts. Saving the date with commit means a
				// later UsedTickerTask call on the same day starts nothing.
				if (result.indexOf("success") >= 0)
				{
					isDoWhile = false;
					running = false; 
					
					TaoLog.Logi("syscheck","syscheck getNowDate save");
					SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
					Date nowDate = new Date();
					SharedPreferences settings = KakaApplication.getContext().getSharedPreferences("use_time", Context.MODE_PRIVATE);
					String beforeDay = dateFormater.format(nowDate);
					settings.edit().putString("last_use_date", beforeDay).commit();
			
					com.cyrarex.kaka.util.Utils.setUsedTicker(); 
				}   
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				// The 10 s sleep also runs after a success, before the loop condition ends the
				// loop.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (isDoWhile);
	}
	
	/**
	 * Passing false stops both the device ID wait and the request loop at their next condition
	 * check.
	 */
	public void setDoWhile(boolean isDoWhile) {
		this.isDoWhile = isDoWhile;
	}
}
