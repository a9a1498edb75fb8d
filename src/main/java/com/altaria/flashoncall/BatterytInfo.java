/*
 * Keeps the last battery level from a battery-changed broadcast in a static field, so any class
 * can read it without holding the receiver.
 */
package com.altaria.flashoncall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//---記錄電量資訊---
public class BatterytInfo extends BroadcastReceiver {
    /**
     * Reads 0 until the first broadcast arrives.
     */
    private static int Battery_Life = 0;
    public static int getBattery_Life(){
    	return Battery_Life;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing level extra is stored as 0.
        int level = intent.getIntExtra("level", 0);
        Battery_Life=level;
    }
}
