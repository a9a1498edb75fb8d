package com.altaria.flashoncall;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

//---記錄開啟中的Activity---
public class ActivityStackControlUtil {
	private static List<Activity> activityList = new ArrayList<Activity>();
	public static void add(Activity activity){
		activityList.add(activity);
	}
	public static void remove(Activity activity){
		activityList.remove(activity);
	}
	/**
	 * Finishes every activity still on the list. The process goes on, since FlashOnCallService
	 * runs in it.
	 */
	public static void finishProgram(){
		for(Activity activity : activityList){
			activity.finish();
		}
	}
}
