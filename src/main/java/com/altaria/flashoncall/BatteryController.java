/*
 * Registers one shared BatterytInfo receiver for the sticky battery-changed broadcast and later
 * unregisters it. A failure in either call is only logged, so callers never see an exception.
 */
package com.altaria.flashoncall;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

//---負責電量偵測---
public class BatteryController {
	private static BatterytInfo batterytInfo;
	/**
	 * Each call replaces the static receiver. Unregistering afterwards only affects the latest
	 * instance.
	 */
	public static void RegisterBattery(Context context){
		try{
			batterytInfo = new BatterytInfo();
			context.registerReceiver(batterytInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}catch(Exception e){
			Log.i("BatteryController", "註冊失敗");
		}
	}
	public static void UnRegisterBattery(Context context){
		try{
			context.unregisterReceiver(batterytInfo);
		}catch(Exception e){
			Log.i("BatteryController", "解除註冊失敗");
		}
	}
}
