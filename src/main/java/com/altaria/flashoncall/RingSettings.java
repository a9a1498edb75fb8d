/*
 * Gathers the preference key strings for the flash alert settings, plus one shared
 * SharedPreferences reference, as public static members of a class with no methods. Each key
 * string equals its field's name.
 */
package com.altaria.flashoncall;

import android.content.SharedPreferences;

public class RingSettings {
	/**
	 * These fields are static but not final, so any code can reassign a key, and every later
	 * reader then uses the new string.
	 */
	public static String Setting_NotificationTimes	= "Setting_NotificationTimes";
	public static String Setting_NotificationSpeed	= "Setting_NotificationSpeed";
	public static String Setting_OnlyScreenOff	    = "Setting_OnlyScreenOff";
	public static String Setting_STime              = "Setting_STime";
	public static String Setting_ETime              = "Setting_ETime";
	public static String Setting_SUN                = "Setting_SUN";
	public static String Setting_MON                = "Setting_MON";
	public static String Setting_TUE                = "Setting_TUE";
	public static String Setting_WED                = "Setting_WED";
	public static String Setting_THU                = "Setting_THU";
	public static String Setting_FRI                = "Setting_FRI";
	public static String Setting_SAT                = "Setting_SAT";
	public static String Setting_CallOff    		= "Setting_CallOff";
	/**
	 * These four keys hold the same strings that ReceiveBootComplete reads to decide whether to
	 * start the service at boot.
	 */
	public static String Setting_Normal	            = "Setting_Normal";
	public static String Setting_Vibrate	        = "Setting_Vibrate";
	public static String Setting_Silent	            = "Setting_Silent";
	public static String Setting_SMS	            = "Setting_SMS";
	public static String Setting_Speed	            = "Setting_Speed";
	public static String Setting_Shake  	        = "Setting_Shake";
	public static String Setting_SMSTimes	        = "Setting_SMSTimes";
	public static String Setting_CallTimes  	    = "Setting_CallTimes";
	public static String Setting_BatteryLife	    = "Setting_BatteryLife";
	public static String Setting_BatteryLife2	    = "Setting_BatteryLife2";
	/**
	 * Being static, it is null until some code assigns it, and that one reference is then shared
	 * by every user of the class.
	 */
	public static SharedPreferences	settings;
}
