/*
 * Flashes the camera LED for notifications from chosen apps, under FlashRingCamera mode 3.
 * Notification events pass several gates in onAccessibilityEvent: battery level, call state,
 * screen state, weekday, time window and a per-package preference. A passing event starts a worker
 * thread. The worker posts alternating on and off messages to a main-thread Handler, which
 * switches the LED and stops the flash as soon as isPass fails. The screen receiver and phone
 * listener only record state for those gates. onServiceConnected sets up every field the gates
 * read and also restarts FlashOnCallService.
 */
package com.altaria.flashoncall;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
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

public class FlashAccessibilityServiceLow extends AccessibilityService {

    static final String TAG = "AccessibilityService";

    private Thread thread;
    private Intent intent;
    private boolean isScreenOn = true;
    /**
     * isrun, Times and thread are shared. The worker thread reads isrun and advances Times, while
     * StopFlash and onAccessibilityEvent on the main thread reset them.
     */
    private boolean isrun = true;
    private Handler handler;
    private int Times = 0;
    /**
     * Starts as idle, so notifications can flash before the first call-state callback arrives.
     * Only SPhoneStateListener updates it.
     */
    private int Call_State = TelephonyManager.CALL_STATE_IDLE;
    private DateInfo dateInfo;
    private IntentFilter Screenfilter;
    private BroadcastReceiver ScreenReceiver;

    private TelephonyManager telephonyManager;
    private SPhoneStateListener myPhoneStateListener;
    /**
     * Number of half-cycles, each one LED switch. The worker compares Times against the doubled
     * value set in StarFlashNotification.
     */
    private int NotificationFlashTimes = 0;

    /**
     * Message 0 turns the LED on and message 1 turns it off. Every message first re-checks isPass,
     * so the flash stops, with the LED off, as soon as another RingMode holds the camera.
     */
    private void InitialHandler() {
        // Created in onServiceConnected on the main thread, so this Handler runs its messages
        // there and every LED switch happens on that thread, not on the worker.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (!isPass()){
                    StopFlash();
                    FlashRingCamera.turnLEDOff(3);
                }else{
                        switch (msg.what) {
                            case 0:
                                // A message still queued after isrun went false can turn the LED
                                // off but not on.
                                if (isrun) {
                                    FlashRingCamera.turnLEDOn(3);
                                }
                                break;
                            case 1:
                                FlashRingCamera.turnLEDOff(3);
                                break;
                        }

                        super.handleMessage(msg);
                    }

            }
        };
    }

    private void InitialSetting(){
        // Loads the preferences only if no other component has done so. Every gate reads
        // RingSettings.settings, which is why onServiceConnected calls this first.
        if (RingSettings.settings == null) {
            RingSettings.settings = this.getSharedPreferences("Preference", MODE_PRIVATE);
        }
        // StarFlashNotification replaces this value with the doubled count before each flash.
        NotificationFlashTimes = RingSettings.settings.getInt(RingSettings.Setting_NotificationTimes, 3);
    }
    private void RegistrScreenReciver() {
        Screenfilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        Screenfilter.addAction(Intent.ACTION_SCREEN_OFF);
        ScreenReceiver = new receiverScreen();
        // Registered at runtime for both screen actions; UnRegistrScreenReciver removes it in
        // onDestroy.
        registerReceiver(ScreenReceiver, Screenfilter);
    }

    private void StarService() {
        // An exception from starting the service is ignored, and the accessibility service keeps
        // running.
        try {
            startService(intent);
        } catch (Exception ex) {

        }
    }

    /**
     * Acts only if a flash thread was ever created. With isrun false the worker leaves its loop at
     * its next check, and the interrupt cuts short its sleep. The LED itself is not switched here.
     */
    private void StopFlash() {

        if (thread != null) {
            thread.interrupt();
            isrun = false;
            Times = 0;
        }
    }

    private void StopService() {
        try {
            stopService(intent);
        } catch (Exception ex) {

        }
    }

    private void UnRegistrScreenReciver() {
        unregisterReceiver(ScreenReceiver);
    }

    /**
     * Joins all text parts of the event with no separator; an event with no text gives an empty
     * string.
     */
    private String getEventText(AccessibilityEvent event) {
        StringBuilder sb = new StringBuilder();
        for (CharSequence s : event.getText()) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Names seven event types and returns "default" for any other; its result only goes into the
     * text built in onAccessibilityEvent.
     */
    private String getEventType(AccessibilityEvent event) {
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

    /**
     * Reads the allowed window from settings, 00:00 to 23:59 by default, and lets DateInfo compare
     * it with the current time.
     */
    private boolean isOnWorkingTime(){
        int current = dateInfo.GetTotalMinFromString(dateInfo.GetTime());
        int Stime =dateInfo.GetTotalMinFromString(RingSettings.settings.getString(RingSettings.Setting_STime, "00:00"));
        int Etime =dateInfo.GetTotalMinFromString(RingSettings.settings.getString(RingSettings.Setting_ETime, "23:59"));
        return dateInfo.isBetween2Time(current, Stime, Etime);
    }
    /**
     * True when the camera is free, which claims it as mode 3, or already held as mode 3. Modes 1,
     * 2 or above 3 give false. Example: once a call flash sets mode 1, the next handler message
     * stops the notification flash and turns the LED off.
     */
    private boolean isPass(){
        boolean result=true;
        if (FlashRingCamera.RingMode==0){
            FlashRingCamera.RingMode=3;
        }else if (FlashRingCamera.RingMode<3){
            result=false;
        }else if(FlashRingCamera.RingMode!=3){
            result=false;
        }
        return result;
    }
    /**
     * Maps DateInfo's week numbers 1 to 7 onto the Monday-to-Sunday switches, each on by default.
     * Any other number leaves the day enabled.
     */
    private boolean isTodayWork(){
        boolean b = true;
        switch (dateInfo.GetWeek()) {
            case 1:
                b = RingSettings.settings.getBoolean(RingSettings.Setting_MON, true);
                break;
            case 2:
                b = RingSettings.settings.getBoolean(RingSettings.Setting_TUE, true);
                break;
            case 3:
                b = RingSettings.settings.getBoolean(RingSettings.Setting_WED, true);
                break;
            case 4:
                b = RingSettings.settings.getBoolean(RingSettings.Setting_THU, true);
                break;
            case 5:
                b = RingSettings.settings.getBoolean(RingSettings.Setting_FRI, true);
                break;
            case 6:
                b = RingSettings.settings.getBoolean(RingSettings.Setting_SAT, true);
                break;
            case 7:
                b = RingSettings.settings.getBoolean(RingSettings.Setting_SUN, true);
                break;

        }
        return  b;
    }

    private void registerphonestateReceiver() {
        myPhoneStateListener = new SPhoneStateListener();
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        // Battery below BatteryLife2, 15 by default, only logs. Otherwise every check must pass:
        // the call state is idle unless CallOff is off, the screen is off unless OnlyScreenOff is
        // off, today is enabled, the time is in the window, and the event's package is stored as
        // true. A package with no stored value defaults to false.
        if (BatterytInfo.getBattery_Life() < RingSettings.settings.getInt(RingSettings.Setting_BatteryLife2, 15)) {
            Log.i("FlashAccessibilityService", "電量不足");
        }else if (((Call_State==TelephonyManager.CALL_STATE_IDLE) || (!RingSettings.settings.getBoolean(RingSettings.Setting_CallOff, true))) &&
                ((!isScreenOn)|| (!RingSettings.settings.getBoolean(RingSettings.Setting_OnlyScreenOff, true)))&&
                isTodayWork() &&
                isOnWorkingTime() &&
                RingSettings.settings.getBoolean((String) event.getPackageName(),false)
                ){
            final String eventText =String.format("onAccessibilityEvent: [type] %s [class] %s [package] %s [time] %s [text] %s",
               getEventType(event), event.getClassName(), event.getPackageName(), event.getEventTime(), getEventText(event));

            // If a flash is still running, resetting Times restarts its count, so a new
            // notification extends the blinking instead of starting a second thread. Example: with
            // 6 half-cycles and Times at 4, a new event sets Times to 0 and six more switches
            // follow.
            if (thread != null) {
                if (thread.isAlive()) {
                    Times = 0;
                } else {
                    StarFlashNotification();
                }
            } else {
               StarFlashNotification();
            }
        }
    }

    @Override
    public void onDestroy() {
        UnRegistrScreenReciver();
        // LISTEN_NONE removes the call-state listener added in registerphonestateReceiver.
        telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        BatteryController.UnRegisterBattery(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Asks only for notification state changes, with at most one event of a type every 100 ms.
        info.eventTypes =  AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_HAPTIC;
        info.notificationTimeout = 100;
        this.setServiceInfo(info);
        InitialSetting();
        InitialHandler();
        RegistrScreenReciver();
        registerphonestateReceiver();
        BatteryController.RegisterBattery(getApplicationContext());
        dateInfo = new DateInfo();
        intent = new Intent(getApplicationContext(), FlashOnCallService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FlashOnCallService is stopped before it is started; exceptions from either call are
        // ignored.
        StopService();
        StarService();

    }


    /**
     * Rereads the count on each start and doubles it, giving one on and one off per blink. It
     * yields while a call or SMS holds the camera (mode 1 or 2) and claims a free camera as mode
     * 3. Example: NotificationTimes 3 gives 6 messages, on-off-on-off-on-off. Each is followed by
     * a NotificationSpeed sleep of 700 ms by default, about 4.2 s in all. The worker then releases
     * mode 3 and stops.
     */
    public void StarFlashNotification()  {
        if (RingSettings.settings!=null) {
            NotificationFlashTimes = RingSettings.settings.getInt(RingSettings.Setting_NotificationTimes, 3)*2;
        }
        if (FlashRingCamera.RingMode==0){
            FlashRingCamera.RingMode=3;
        }else if (FlashRingCamera.RingMode<3){
            return;
        }
        StopFlash();
        thread = new Thread(new Runnable() {
            public void run() {
                while (isrun) {
                    if (Times < NotificationFlashTimes) {
                        Message msg = new Message();
                        // Even counts send 0 (on) and odd counts send 1 (off). The total is even,
                        // so the last message turns the LED off.
                        msg.what = Times % 2;
                        handler.sendMessage(msg);
                        Times += 1;
                        try {
                            // The speed is read on every step, so a change applies during a flash.
                            // An interrupt is ignored here, and the loop then checks isrun again.
                            Thread.sleep(RingSettings.settings.getInt(RingSettings.Setting_NotificationSpeed, 700));
                        }catch (Exception ex){

                        }
                    } else {
                        isrun = false;
                        FlashRingCamera.ReleaseCamera(3);
                        StopFlash();
                        break;
                    }
                }
            }
        });
        // Set after StopFlash has cleared them for the old thread and before start, so the new
        // loop begins at count 0.
        isrun = true;
        Times = 0;
        thread.start();
    }

    public class receiverScreen extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only SCREEN_ON and SCREEN_OFF are registered, so any action other than SCREEN_ON
            // counts as screen off.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                isScreenOn = true;
            } else {
                isScreenOn = false;
            }
        }
    }

    /**
     * Keeps the last call state. Only idle lets notification flashing through when CallOff is
     * enabled.
     */
    public class SPhoneStateListener extends PhoneStateListener{
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Any other state value leaves Call_State unchanged.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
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
}
