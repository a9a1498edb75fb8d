/*
 * Runs as a started service that flashes the camera LED for incoming calls (FlashRingCamera mode
 * 1) and incoming SMS (mode 2). The phone listener and the SMS receiver check battery, ringer
 * mode, weekday and time window. They then start a worker thread that posts alternating on and off
 * messages to a main-thread Handler. Both kinds of flash share the thread field, isrun and Times,
 * so starting one stops the other. Idle, off-hook, a strong shake or destroying the service ends
 * either one. Blink counts are read once, in onCreate.
 */
package com.altaria.flashoncall;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class FlashOnCallService extends Service {


    /**
     * Callhandler switches the LED under mode 1 and SMShandler under mode 2. Both are created in
     * onCreate on the main thread, where their messages run.
     */
    private Handler SMShandler,Callhandler;
    private Thread thread;
    private SmsReceiver smsReceiver;
    private TelephonyManager telephonyManager;
    private MyPhoneStateListener myPhoneStateListener;
    private SensorManager sensorManager;
    private SensorListener sensorListener;
    private BatterytInfo batterytInfo;
    private DateInfo dateInfo;
    private AudioManager audioManager;
    /**
     * Half-cycle counts: each setting is doubled, so one on and one off make one blink.
     */
    private int SMSFlashTimes = 0, CallFlashTimes = 0;
    /**
     * Last ringer mode from AudioManager. GetMode writes it through isModeEnable, and OnCalling
     * reads it.
     */
    private int PhoneMode = 0;
    /**
     * isrun, Times and thread are shared by the call and SMS flash and read by the worker, both
     * handlers and the shake listener.
     */
    private boolean isrun= true ;
    private int Times = 0;



    private void GetMode() {
        PhoneMode = audioManager.getRingerMode();
    }

    private void InitialHandler() {


        Callhandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // An on-message still queued after a stop is skipped, while off-messages
                        // still run.
                        if (isrun) {
                            FlashRingCamera.turnLEDOn(1);
                        }
                        break;
                    case 1:
                        FlashRingCamera.turnLEDOff(1);
                        break;
                }

                super.handleMessage(msg);

            }
        };

        SMShandler = new Handler() {
            public void handleMessage(Message msg) {

                    switch (msg.what) {
                        case 0:
                            if (isrun) {
                                FlashRingCamera.turnLEDOn(2);
                            }
                            break;
                        case 1:
                            FlashRingCamera.turnLEDOff(2);
                            break;
                    }

                    super.handleMessage(msg);
                }


        };
    }
    private void InitialSMSReceiver() {
        smsReceiver = new SmsReceiver();
        // Listens for the SMS broadcast by its action string, with priority 1000 so this receiver
        // comes early in the ordered broadcast.
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(1000);
        registerReceiver(smsReceiver, filter);
    }
    private void InitialSetting(){
        // With the defaults, 3 SMS blinks give 6 and 20 call blinks give 40, which StarFlash
        // treats as no limit. These values are read only here in onCreate, so changed settings
        // apply only when the service is created again, as when the accessibility service restarts
        // it.
        SMSFlashTimes = RingSettings.settings.getInt(RingSettings.Setting_SMSTimes, 3) * 2;
        CallFlashTimes = RingSettings.settings.getInt(RingSettings.Setting_CallTimes, 20) * 2;
    }
    /**
     * Relies on PhoneMode having just been set by isModeEnable in the phone listener, and rechecks
     * that mode's switch before starting the call flash. Other ringer modes start nothing.
     */
    private void OnCalling() {

            switch (PhoneMode) {
                case AudioManager.RINGER_MODE_SILENT:
                    if (RingSettings.settings.getBoolean(RingSettings.Setting_Silent, true)) {
                        StarFlash();
                    }

                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    if (RingSettings.settings.getBoolean(RingSettings.Setting_Vibrate, true)) {
                        StarFlash();
                    }
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    if (RingSettings.settings.getBoolean(RingSettings.Setting_Normal, true)) {
                        StarFlash();
                    }
                    break;
            }


    }
    private void RegisterBattery() {
        BatteryController.RegisterBattery(getApplicationContext());
    }
    private void RegistersensorManager() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The same listener is kept, so that one unregister removes it however often it was added.
        if (sensorListener == null) {
            sensorListener = new SensorListener();
        }
        // Samples the accelerometer at the fastest rate the system allows.
        sensorManager.registerListener(sensorListener
                , sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                , SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Stops the worker as StopFlash does and, when shake-to-stop is on, also removes the sensor
     * listener, ignoring exceptions. It does not give back the RingMode; its callers do that.
     */
    private void ReleaseThread() {
        if (thread != null) {
            thread.interrupt();
            isrun = false;
            Times = 0;
        }
        if (RingSettings.settings.getBoolean(RingSettings.Setting_Shake, false)) {
            try {
                UnRegistersensorManager();
            } catch (Exception ex) {

            }
        }
    }

    private void StarFlash() {
        // The call flash never yields to another RingMode. It claims the mode when it is free or
        // held by an SMS, whose flash StopFlash ends below.
        if (FlashRingCamera.RingMode==0 || FlashRingCamera.RingMode==2){
            FlashRingCamera.RingMode=1;
        }
       StopFlash();
        thread = new Thread(new Runnable() {
            public void run() {

                // Example: CallTimes 10 gives 20 half-cycles. That is ten blinks of 700 ms on and
                // 700 ms off by default, about 14 s, after which ReleaseThread removes the shake
                // listener. Mode 1 is given back by the idle, off-hook, shake or destroy path, not
                // by this loop.
                while (isrun) {
                    // 40 or more half-cycles means flash until the call state changes
                    if (Times < CallFlashTimes || CallFlashTimes >= 40) {
                        Message msg = new Message();
                        msg.what = Times % 2;
                        Callhandler.sendMessage(msg);
                        Times += 1;
                        try {
                            Thread.sleep(RingSettings.settings.getInt(RingSettings.Setting_Speed, 700));

                        } catch (Exception ex) {

                            // An interrupt from StopFlash or ReleaseThread ends the loop at once
                            // instead of waiting for the next isrun check.
                            break;
                        }
                    } else {
                        isrun = false;
                        ReleaseThread();
                        break;
                    }
                }
            }
        });
        isrun = true;
        Times = 0;
        thread.start();
    }

    /**
     * Acts only if a thread was ever created. The sensor listener and RingMode are left as they
     * are.
     */
    private void StopFlash() {
        if (thread != null) {
            thread.interrupt();
            isrun = false;
            Times = 0;
        }
    }

    private void UnRegistersensorManager() {
        try {
            sensorManager.unregisterListener(sensorListener);
        } catch (Exception ex) {

        }
    }
    /**
     * Refreshes PhoneMode and returns the user's switch for that ringer mode, each on by default.
     * An unknown mode returns false.
     */
    private boolean isModeEnable() {
        GetMode();
        boolean b;
        switch (PhoneMode) {
            case AudioManager.RINGER_MODE_SILENT:
                b = RingSettings.settings.getBoolean(RingSettings.Setting_Silent, true);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                b = RingSettings.settings.getBoolean(RingSettings.Setting_Vibrate, true);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                b = RingSettings.settings.getBoolean(RingSettings.Setting_Normal, true);
                break;
            default:
                b = false;
                break;
        }
        return b;
    }
    /**
     * Allowed window from settings, 00:00 to 23:59 by default, compared with the current time by
     * DateInfo.
     */
    private boolean isOnWorkingTime() {
        int current = dateInfo.GetTotalMinFromString(dateInfo.GetTime());
        int Stime = dateInfo.GetTotalMinFromString(RingSettings.settings.getString(RingSettings.Setting_STime, "00:00"));
        int Etime = dateInfo.GetTotalMinFromString(RingSettings.settings.getString(RingSettings.Setting_ETime, "23:59"));
        return dateInfo.isBetween2Time(current, Stime, Etime);
    }
    /**
     * Week numbers 1 to 7 map to the Monday-to-Sunday switches, on by default; any other value
     * enables the day.
     */
    private boolean isTodayWork() {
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
        return b;
    }
    private void registerphonestateReceiver() {
        myPhoneStateListener = new MyPhoneStateListener();
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }




    /**
     * A running call flash (mode 1) blocks the SMS flash. A free camera is claimed as mode 2; with
     * mode 2 or 3 already held, the flash runs without changing the mode. When it ends it removes
     * the shake listener and gives back mode 2. Example: the default 6 half-cycles at 700 ms end
     * after about 4.2 s.
     */
    public void StarFlashSMS() {

        if (FlashRingCamera.RingMode == 0) {
            FlashRingCamera.RingMode = 2;
        } else if (FlashRingCamera.RingMode < 2) {
            return;
        }
        StopFlash();
        thread = new Thread(new Runnable() {
            public void run() {

                while (isrun) {
                    if (Times < SMSFlashTimes) {
                        Message msg = new Message();
                        // Even counts send on and odd counts send off, so the even total ends with
                        // the LED off.
                        msg.what = Times % 2;
                        SMShandler.sendMessage(msg);
                        Times += 1;
                        try {
                            Thread.sleep(RingSettings.settings.getInt(RingSettings.Setting_Speed, 700));
                        } catch (Exception ex) {

                            break;
                        }
                    } else {
                        isrun = false;

                        ReleaseThread();
                        FlashRingCamera.ReleaseCamera(2);
                        break;
                    }
                }
            }
        });
        isrun = true;
        Times = 0;
        thread.start();
    }


    public class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            // When the ringer mode is disabled or the battery is low, a ring is ignored. Idle and
            // off-hook always stop the flash.
            if (state != TelephonyManager.CALL_STATE_RINGING || isModeEnable()) {
                // This threshold is BatteryLife, 15 by default, and is checked only for ringing.
                if (state == TelephonyManager.CALL_STATE_RINGING && BatterytInfo.getBattery_Life() < RingSettings.settings.getInt(RingSettings.Setting_BatteryLife, 15)) {
                    Log.i("FlashonCallService", "電量不足");
                } else {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            // Idle and off-hook end whichever flash the shared thread runs, call
                            // or SMS, but give back only mode 1.
                            ReleaseThread();
                            FlashRingCamera.ReleaseCamera(1);
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            // A ring outside the enabled days or time window starts nothing.
                            if (isTodayWork() && isOnWorkingTime()) {
                                // Repeated RINGING callbacks do not restart a flash while its
                                // thread is still alive, unless that thread is an SMS flash.
                                if (thread == null) {

                                    // With shake-to-stop on, the accelerometer listener is added
                                    // before the flash starts, so a shake can end it.
                                    if (RingSettings.settings.getBoolean(RingSettings.Setting_Shake, false)) {
                                        RegistersensorManager();
                                    }
                                    OnCalling();
                                } else if (!thread.isAlive() || FlashRingCamera.RingMode == 2) {


                                    if (RingSettings.settings.getBoolean(RingSettings.Setting_Shake, false)) {
                                        RegistersensorManager();
                                    }
                                    OnCalling();
                                }
                            }
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            ReleaseThread();
                            FlashRingCamera.ReleaseCamera(1);
                            break;
                    }


                }
            }
        }
    }

    private class SensorListener implements SensorEventListener {


        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Ignored while isrun is false, which every stop path sets.
            if (isrun && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float[] r = event.values;
                // Accelerometer values are in m/s² and include gravity. Example: a phone lying
                // still reads about 9.8 on one axis, below 18, so only a sharp movement that
                // pushes an axis past 18 stops the flash.
                float sxy = 18;
                // a strong shake on any axis stops the flashing
                if (Math.abs(r[0]) > sxy || Math.abs(r[1]) > sxy || Math.abs(r[2]) > sxy) {
                    // Both modes are given back because either flash may be the one running.
                    ReleaseThread();
                    FlashRingCamera.ReleaseCamera(2);
                    FlashRingCamera.ReleaseCamera(1);
                }
            }
        }


    }


    class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Battery below BatteryLife, 15 by default, only logs. Otherwise the day, the time
            // window and the SMS switch, on by default, must all allow the flash.
            if (BatterytInfo.getBattery_Life() < RingSettings.settings.getInt(RingSettings.Setting_BatteryLife, 15)) {
                Log.i("MyPhoneStateListener", "電量不足");
            } else {

                if (isTodayWork() && isOnWorkingTime() && RingSettings.settings.getBoolean(RingSettings.Setting_SMS, true)) {

                    if (RingSettings.settings.getBoolean(RingSettings.Setting_Shake, false)) {
                        try {
                            // An exception while adding the sensor listener is ignored, so the
                            // flash still starts.
                            RegistersensorManager();
                        } catch (Exception ex) {
                        }
                    }
                    StarFlashSMS();
                }
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not supported; the service runs only when started, as the accessibility
        // service does.
        return null;
    }

    @Override
    public void onCreate() {

        // Settings are loaded before InitialSetting reads them, and dateInfo and audioManager
        // exist before the receiver and listener that use them are registered.
        if (RingSettings.settings == null) {
            RingSettings.settings = this.getSharedPreferences("Preference", MODE_PRIVATE);
        }
        dateInfo = new DateInfo();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        InitialSetting();
        InitialSMSReceiver();
        InitialHandler();
        registerphonestateReceiver();
        RegisterBattery();

        super.onCreate();

    }

    @Override
    public void onDestroy() {
        // Stops any running flash thread, the shake listener and the LED before the receivers and
        // listeners are removed.
        ReleaseThread();
        // Both modes are given back, since either flash may have been running.
        FlashRingCamera.ReleaseCamera(2);
        FlashRingCamera.ReleaseCamera(1);
        unregisterReceiver(smsReceiver);
        telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        BatteryController.UnRegisterBattery(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }





}
