/*
 * Starts FlashOnCallService when the device finishes booting, but only if at least one of four
 * alert flags in the private "Preference" store is on; the flags are read before the broadcast
 * action is checked.
 */
package com.altaria.flashoncall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ReceiveBootComplete extends BroadcastReceiver{
	private String Setting_Normal   = "Setting_Normal";
	private String Setting_Vibrate  = "Setting_Vibrate";
	private String Setting_Silent   = "Setting_Silent";
	private String Setting_SMS      = "Setting_SMS";
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean autolaunch   = false;
        SharedPreferences	settings	= context.getSharedPreferences("Preference",Context.MODE_PRIVATE);
        // Each flag defaults to true when its key is absent, so with no saved preferences the
        // service starts; autolaunch stays false only when all four are saved as false.
        if(settings.getBoolean(Setting_Normal,true)||settings.getBoolean(Setting_Vibrate,true)||settings.getBoolean(Setting_Silent,true)||settings.getBoolean(Setting_SMS,true))autolaunch=true;
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
           if(autolaunch){
				try{
					Intent intent0 = new Intent(context,FlashOnCallService.class);
		            intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startService(intent0);
				}catch (Exception e){
					// A failed start is tried once more with the same intent, and a second failure
					// is ignored.
					try{
						Intent intent0 = new Intent(context,FlashOnCallService.class);
			            intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    context.startService(intent0);
					}catch (Exception e2){
					}
				}
           }else{
        	    // With every flag off, the process ends instead of starting the service.
        	    System.exit(0); 
           }
		}
	}
	
}
