/*
 * Fetches the butterfly default settings asynchronously and turns the JSON reply into a
 * FlyButterProperties.Config. It stores the result in the private preferences file flys_default.
 * getDefaultConfig reads the same keys back and fills any gaps with built-in defaults. The static
 * obj lock stops a save and a read from interleaving within the process. Nothing is stored if the
 * request fails, if the reply parses to null, or if any field is not an integer.
 */
package com.cyrarex.kaka.catchme.flyButterflys;

import android.content.Context;
import android.content.SharedPreferences;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;

import com.alibaba.fastjson.JSONObject;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.util.KakaLog;

public class SourceUpdate {

	/**
	 * Monitor shared by save and getDefaultConfig, so preference writes and reads do not overlap.
	 */
	public static Object obj = new Object();
	public static void updateDefaultSettings(final Context ctx){
		KakaApiProcesser.getInstance().getButterFlyDefaultSetting(new AsyncDataListener() {
			
			@Override
			public void onProgress(String arg0, int arg1, int arg2) {
				
			}
			
			@Override
			public void onDataArrive(ApiResult apiResult) {
				if(apiResult.isSuccess()){
					String str = new String(apiResult.bytedata);
					KakaLog.logDebug("updateDefaultSettings:"+str);
					// This local obj holds the parsed reply and shadows the static lock of the
					// same name.
					Object obj = JSONObject.parse(str);
					if(obj!=null){
						JSONObject json = (JSONObject) obj;
						String distance_max = json.getString("distance_max");
						String quantity_max = json.getString("quantity_max");
						String distance_min = json.getString("distance_min");
						String quantity_min = json.getString("quantity_min");
						String start = json.getString("start");
						String life_time = json.getString("life_time");
						String quantity_prefer = json.getString("quantity_prefer");
						String distance_prefer = json.getString("distance_prefer");

						// A missing key leaves its string null, and Integer.valueOf then throws
						// NumberFormatException. So one absent or non-numeric field cancels the
						// whole save.
						try {
							FlyButterProperties.Config config = new FlyButterProperties.Config();
							config.flysMax = Integer.valueOf(quantity_max);
							config.flysMin = Integer.valueOf(quantity_min);
							config.maxRegion = Integer.valueOf(distance_max);
							config.minRegion = Integer.valueOf(distance_min);
							config.vaildDay = Integer.valueOf(life_time);
							config.preferDistance = Integer.valueOf(distance_prefer);
							config.preferfls = Integer.valueOf(quantity_prefer);
							config.start = Integer.valueOf(start);
							save(ctx,config);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	
	private static void save(Context ctx, FlyButterProperties.Config config) {
		synchronized (obj) {
			final String TABLE_NAME = "flys_default";
			SharedPreferences sharedPreferences = ctx.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("distance_max", config.maxRegion);
			editor.putInt("distance_min", config.minRegion);
			editor.putInt("quantity_max", config.flysMax);
			editor.putInt("quantity_min", config.flysMin);
			editor.putInt("life_time", config.vaildDay);
			editor.putInt("quantity_prefer", config.preferfls);
			editor.putInt("distance_prefer", config.preferDistance);
			editor.putInt("start", config.start);
			// commit writes synchronously, so the values are stored before the lock is released.
			editor.commit();
		}
	}
	
	public static FlyButterProperties.Config getDefaultConfig(Context ctx){
		synchronized (obj) {
			FlyButterProperties.Config config = new FlyButterProperties.Config();
			final String TABLE_NAME = "flys_default";
			SharedPreferences sharedPreferences = ctx.getSharedPreferences(TABLE_NAME, Context.MODE_PRIVATE);
			config.maxRegion = sharedPreferences.getInt("distance_max", 5000);
			config.minRegion = sharedPreferences.getInt("distance_min", 200);
			config.flysMax = sharedPreferences.getInt("quantity_max", 10);
			config.flysMin = sharedPreferences.getInt("quantity_min", 1);
			// preferDistance comes from maxRegion, not from the stored distance_prefer key. With
			// nothing saved, the result is regions 200 to 5000, 1 to 10 flies preferring 5, start
			// 5000 and 7 valid days.
			config.preferDistance = config.maxRegion;
			config.preferfls = sharedPreferences.getInt("quantity_prefer", 5);
			config.start = sharedPreferences.getInt("start", 5000);
			config.vaildDay = sharedPreferences.getInt("life_time", 7);
			return config;
		}
	}
}
