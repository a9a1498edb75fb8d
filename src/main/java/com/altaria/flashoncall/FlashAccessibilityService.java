/*
 * Watches accessibility events from chosen apps and blinks the camera LED as a notification light.
 * Blinking is gated by battery level, call state, screen state, weekday and a daily time window.
 * onServiceConnected must run first: it restarts FlashOnCallService and sets up the handler, the
 * screen and call listeners, battery tracking and the DateInfo that later checks use. A worker
 * thread posts alternating on/off messages to a Handler that drives FlashRingCamera; isrun, Times
 * and NotificationFlashTimes are shared by the thread, the handler and new events.
 * FlashRingCamera.RingMode is taken as 3 when it is 0.
 */
package com.altaria.flashoncall;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

//---輔助服務---
public class FlashAccessibilityService extends AccessibilityService {
    static final String TAG = "AccessibilityService";
    /**
     * Starts true, so until the first screen broadcast the OnlyScreenOff setting (default true)
     * blocks every event.
     */
    private boolean isScreenOn = true;
    private BroadcastReceiver ScreenReceiver;
    private IntentFilter Screenfilter;
	private Thread thread;
	private Handler handler;
	/**
	 * Cleared by StopFlash and by a finished run. While false, the worker loop exits and
	 * on-messages still queued are ignored.
	 */
	private boolean isrun = true;
	/**
	 * Number of messages sent in the current run. Even counts turn the LED on and odd counts turn
	 * it off.
	 */
	private int Times = 0;
	private int Call_State = TelephonyManager.CALL_STATE_IDLE;
	/**
	 * Holds the raw blink count after InitialSetting. StarFlashNotification replaces it with twice
	 * that count, which is the number of messages in a run.
	 */
	private int NotificationFlashTimes=0;
	private TelephonyManager telephonyManager;
	private SPhoneStateListener myPhoneStateListener;
	private DateInfo dateInfo;
	private Intent intent;
	private void InitialHandler(){
		// Created without a looper, so the handler uses the looper of the thread that calls
		// InitialHandler, which here is onServiceConnected.
		handler = new Handler(){
			@Override  
			public void handleMessage(Message msg) {
			    // Mode is re-checked on every message, and blinking stops once it is no longer
			    // allowed. The LED is turned off, as the stopped run sends no off message.
			    if(!isPass()){
			    	StopFlash();
			    	FlashRingCamera.turnLEDOff(3);
			    	return;
			    }
			    switch(msg.what){
			    case 0:
			    	if(isrun)
			    		FlashRingCamera.turnLEDOn(3);
			    	break;
			    case 1:
			    	FlashRingCamera.turnLEDOff(3);
			    	break;  
			    }
			    super.handleMessage(msg);
			}
		};
	}
	private void InitialSetting(){
		// Settings are loaded here only if another component has not already set the shared static
		// preferences.
		if(RingSettings.settings == null)
			RingSettings.settings = getSharedPreferences("Preference", MODE_PRIVATE);
		NotificationFlashTimes = RingSettings.settings.getInt(RingSettings.Setting_NotificationTimes,3);
	}
	private void RegistrScreenReciver() {
        Screenfilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        Screenfilter.addAction(Intent.ACTION_SCREEN_OFF);
        ScreenReceiver = new receiverScreen();
        registerReceiver(ScreenReceiver, Screenfilter);
    }
	/**
	 * A failure to start the service is silently ignored.
	 */
	private void StarService(){
		try{
			startService(intent);
		}catch(Exception e){
		}
	}
	private void StopFlash(){
		// Interrupting the thread wakes the worker from sleep, and its catch then ends the run.
		// Clearing isrun also stops the loop if it is not sleeping.
		if(thread!=null){
			thread.interrupt();
			isrun = false;
			Times = 0;
		}
	}
	// 停止服務
	private void StopService() {
		try {
			stopService(intent);
		} catch (Exception e) {
		}
	}
	private void UnRegistrScreenReciver() {
        unregisterReceiver(ScreenReceiver);
    }
	//---取得來電狀態---
	public class SPhoneStateListener extends PhoneStateListener
	{		
	  @Override
	  public void onCallStateChanged(int state, String incomingNumber)
	  {
	    switch (state){	    
	      case TelephonyManager.CALL_STATE_IDLE:
	      	// Any state but idle suppresses flashing when Setting_CallOff is on.
	      	Call_State = TelephonyManager.CALL_STATE_IDLE;	      	  
	      	break;
	      case TelephonyManager.CALL_STATE_RINGING:
	      	Call_State = TelephonyManager.CALL_STATE_RINGING;	      	  
	      	break;
	      case TelephonyManager.CALL_STATE_OFFHOOK:
	      	Call_State = TelephonyManager.CALL_STATE_OFFHOOK;	      	  
	      	break;
	    } 
	  }          	  
	}
	//---螢幕開關偵測---
	public class receiverScreen extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        // The filter admits only screen-on and screen-off, so any other action here means the
	        // screen went off.
	        if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
	            isScreenOn = true;
	        }else{
	            isScreenOn = false;
	        }
	    }
	}
	//取出內容文字
	private String getEventText(AccessibilityEvent event) {
        StringBuilder sb = new StringBuilder();
        for (CharSequence s : event.getText()) {
            sb.append(s);
        }
        return sb.toString();
    }
	//取得事件類型
	private String getEventType(AccessibilityEvent event) {
	        // The result is used only to build descriptive text about the event.
	        switch (event.getEventType()) {
	        case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
	            return "TYPE_NOTIFICATION_STATE_CHANGED";
	        case AccessibilityEvent.TYPE_VIEW_CLICKED:
	            return "TYPE_VIEW_CLICKED";
	        case AccessibilityEvent.TYPE_VIEW_FOCUSED:
	            return "TYPE_VIEW_FOCUSED";
	        case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
	            return "TYPE_VIEW_LONG_CLICKED";
	        case AccessibilityEvent.TYPE_VIEW_SELECTED:
	            return "TYPE_VIEW_SELECTED";
	        case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
	            return "TYPE_VIEW_TEXT_CHANGED";
	        case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
	            return "TYPE_WINDOW_STATE_CHANGED";
	        }
	        return "default";
	    }
	//是否為工作時間
	private boolean isOnWorkingTime()
	{
		// The defaults 00:00 and 23:59 become 0 and 1439, a window covering the whole day.
		int Current = dateInfo.GetTotalMinFromString(dateInfo.GetTime());
		int STime = dateInfo.GetTotalMinFromString(RingSettings.settings.getString(RingSettings.Setting_STime, "00:00"));
		int ETime = dateInfo.GetTotalMinFromString(RingSettings.settings.getString(RingSettings.Setting_ETime, "23:59"));
		return dateInfo.isBetween2Time(Current, STime, ETime);	
	}
	//是否為手機優先
	private boolean isPass(){
		// RingMode 0 is claimed as 3 and passes. Every other value except 3 fails, so only mode 3
		// lets the LED keep blinking.
		boolean res=true;
		if(FlashRingCamera.RingMode==0){
			FlashRingCamera.RingMode=3;
		}
		else if(FlashRingCamera.RingMode<3){
			res=false;
		}
		else if(FlashRingCamera.RingMode != 3){
			res=false;
		}
		return res;
	}
	//是否為工作日
    private boolean isTodayWork()
    {
    	boolean TodayWork = true;
    	// A week value outside 1 to 7 keeps the default true.
    	int WeekDay=dateInfo.GetWeek();
    	switch(WeekDay){
    	case 1:
    		TodayWork = RingSettings.settings.getBoolean(RingSettings.Setting_MON, true);
    		break;
    	case 2:
    		TodayWork = RingSettings.settings.getBoolean(RingSettings.Setting_TUE, true);
    		break;
    	case 3:
    		TodayWork = RingSettings.settings.getBoolean(RingSettings.Setting_WED, true);
    		break;
    	case 4:
    		TodayWork = RingSettings.settings.getBoolean(RingSettings.Setting_THU, true);
    		break;
    	case 5:
    		TodayWork = RingSettings.settings.getBoolean(RingSettings.Setting_FRI, true);
    		break;
    	case 6:
    		TodayWork = RingSettings.settings.getBoolean(RingSettings.Setting_SAT, true);
    		break;
    	case 7:
    		TodayWork = RingSettings.settings.getBoolean(RingSettings.Setting_SUN, true);
    		break;
    	}
    	return TodayWork;
    }
    //註冊偵測來電狀態廣播
    private void registerphonestateReceiver(){
       myPhoneStateListener = new SPhoneStateListener();
       telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      //---register for state change for the phone---
       telephonyManager.listen(myPhoneStateListener, 
       PhoneStateListener.LISTEN_CALL_STATE);	          
    }
    //開啟通知燈
	public void StarFlashNotification(){
		if(RingSettings.settings != null){
			// Each blink needs one on and one off message, so the stored count is doubled: the
			// default 3 becomes 6 messages.
			NotificationFlashTimes = RingSettings.settings.getInt(RingSettings.Setting_NotificationTimes,3)*2;
		}
		// Modes 1 and 2 return here without starting a run. Modes above 3 still start one, and the
		// handler's isPass check then stops it on the first message.
		if(FlashRingCamera.RingMode==0){
			FlashRingCamera.RingMode=3;
		}
		else if(FlashRingCamera.RingMode<3){
			return;
		}
		// Any earlier run is stopped before its thread reference is replaced.
		StopFlash();
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(isrun)
	            {
					// With 6 messages, the last one sent has Times 5, which gives what 1, so the
					// LED ends off. The camera is then released, and StopFlash interrupts this
					// same thread as it returns.
					if(Times >= NotificationFlashTimes){
						isrun = false;
						FlashRingCamera.ReleaseCamera(3);
						StopFlash();
						return;
					}
					Message message = new Message();
					message.what = Times % 2;
					handler.sendMessage(message);
					Times++;
					try{
						// The pause between messages defaults to 700 ms, so one full blink takes
						// two intervals.
						Thread.sleep(RingSettings.settings.getInt(RingSettings.Setting_NotificationSpeed, 700));
					}catch(Exception e){
						// An interrupt ends the run here without releasing the camera.
						return;
					}
	            }
			}
		});
		// These flags are set after StopFlash cleared them, and before the new thread starts
		// reading them.
		isrun = true;
		Times = 0;
		thread.start();
	}
	//有觸發事件
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// The level reads 0 until the first battery broadcast, which is below the default
		// threshold of 15.
		if(BatterytInfo.getBattery_Life()<RingSettings.settings.getInt(RingSettings.Setting_BatteryLife2, 15)){
			Log.i("FlashAccessibilityService","電量不足");
			return;
		}
		// Only packages whose name is stored as a true preference key can trigger flashing.
		if(!RingSettings.settings.getBoolean((String) event.getPackageName(), false)){
			return;
		}
		if(Call_State != TelephonyManager.CALL_STATE_IDLE){
			if(RingSettings.settings.getBoolean(RingSettings.Setting_CallOff, true)){
				return;
			}
		}
		if(isScreenOn){
			if(RingSettings.settings.getBoolean(RingSettings.Setting_OnlyScreenOff, true))
				return;
		}
		if(!isTodayWork()){
			return;
		}
		if(!isOnWorkingTime()){
			return;
		}
		String.format("onAccessibilityEvent: [type] %s [class] %s [package] %s [time] %s [text] %s", getEventType(event), event.getClassName(), event.getPackageName(), event.getEventTime(), getEventText(event));
		// An event during a live run resets the count instead of starting a second thread, so
		// blinking continues for another full run.
		if(thread != null){
			if(thread.isAlive()){
				Times = 0;
			}else{
				StarFlashNotification();
			}
		}else{
			StarFlashNotification();
		}	
	}
	@Override
    //Service 終止
    public void onDestroy(){
		// Undoes the screen, call-state and battery registrations made in onServiceConnected.
		UnRegistrScreenReciver();
		telephonyManager.listen(myPhoneStateListener,PhoneStateListener.LISTEN_NONE);
		BatteryController.UnRegisterBattery(getApplicationContext());
		super.onDestroy();
    }
	@Override
	public void onInterrupt() {
	}
	@Override
    //Service 開啟
    protected void onServiceConnected(){
		intent = new Intent(getApplicationContext(), FlashOnCallService.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Stopping before starting restarts FlashOnCallService each time this service connects.
		StopService();
		StarService();
		// Settings are loaded first, so RingSettings.settings is set before the handler, the
		// receivers or events read it.
		InitialSetting();
		InitialHandler();
		RegistrScreenReciver();
		registerphonestateReceiver();
		BatteryController.RegisterBattery(getApplicationContext());
		dateInfo = new DateInfo();
    }
}
