/*
 * Records the server time and its offset from the device clock in KakaApplication's static fields.
 */
package com.cyrarex.kaka.login;

import android.taobao.util.TaoLog;

import com.cyrarex.kaka.KakaApplication;

import java.util.Date;

public class ServerTimestampListenerImpl implements ServerTimestampKeeper.ServerTimestampListener{

	@Override
	public void onFinish(int state, String timeStr) {
		TaoLog.Logd("Welcome","get Server Time"+state+" "+timeStr);
		try{
			// An error result passes a null timeStr, so parseLong throws and only the status
			// changes.
			KakaApplication.ServerTime=Long.parseLong(timeStr);
			KakaApplication.ServerTimeStatus=state;
			Date date =new Date() ;
			long clientTime=date.getTime();
			// For example, a server time of 1000500 minus a client time of 1000000 gives an offset
			// of 500.
			KakaApplication.ServerClenttIntervalTime = KakaApplication.ServerTime -clientTime;
		}catch(NumberFormatException e){
			KakaApplication.ServerTimeStatus=ServerTimestampKeeper.ServerTimestampERROR;
		}
	}

}
