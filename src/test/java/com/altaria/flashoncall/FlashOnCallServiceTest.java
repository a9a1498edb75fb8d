/*
 * Exercises FlashOnCallService through simulated phone states, SMS broadcasts, battery levels,
 * ringer modes and accelerometer events. It reads FlashRingCamera.RingMode (1 for a call, 2 for an
 * SMS) and the held camera's flash mode. The blinking runs on flash threads, so the checks poll
 * with waitFor and runFor rather than looking once. Cases end the call or rely on FlashTestBase
 * teardown, so that services and flash threads have stopped before the next case resets the static
 * state.
 */
package com.altaria.flashoncall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Calendar;

public class FlashOnCallServiceTest extends FlashTestBase {
    private static final Intent SMS = new Intent("android.provider.Telephony.SMS_RECEIVED");

    private void startService() {
        // track makes teardown destroy the service, and a full battery keeps the cutoff from
        // suppressing any flash.
        track(Robolectric.buildService(FlashOnCallService.class)).create();
        battery(80);
    }

    @Test
    public void ringingCallBlinksUntilTheCallIsAnswered() {
        startService();
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(1, FlashRingCamera.RingMode);
        // Seeing torch, then off, then torch again shows that the LED blinks rather than staying
        // lit.
        assertTrue(waitFor(() -> "torch".equals(flashMode())));
        assertTrue(waitFor(() -> "off".equals(flashMode())));
        assertTrue(waitFor(() -> "torch".equals(flashMode())));

        // Answering takes the phone off-hook; within 100 ms the camera must be released and
        // RingMode back at 0.
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        runFor(100);
        assertNull(flashMode());
        assertEquals(0, FlashRingCamera.RingMode);
        callState(TelephonyManager.CALL_STATE_IDLE);
    }

    @Test
    public void smsBlinksItsCountThenFreesTheCamera() {
        // Two blinks keep the SMS flash short enough for assertBlinksThenFrees to see it end
        // within its wait.
        prefs.edit().putInt(RingSettings.Setting_SMSTimes, 2).commit();
        startService();
        broadcast(SMS);
        assertBlinksThenFrees(2);
    }

    @Test
    public void smsDuringARingingCallLeavesTheCallFlashGoing() {
        startService();
        callState(TelephonyManager.CALL_STATE_RINGING);
        // The SMS arrives while the call holds the LED, so RingMode stays at 1 and the call flash
        // goes on.
        broadcast(SMS);
        assertEquals(1, FlashRingCamera.RingMode);
        runFor(100);
        assertTrue(waitFor(() -> "torch".equals(flashMode()), 500));

        // Ending the call releases the camera even though an SMS arrived during it.
        callState(TelephonyManager.CALL_STATE_IDLE);
        runFor(100);
        assertNull(flashMode());
        assertEquals(0, FlashRingCamera.RingMode);
    }

    @Test
    public void eachRingerModeFlashesOnlyWhenItsSettingIsOn() {
        startService();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int[] modes = {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT};
        String[] keys = {RingSettings.Setting_Normal, RingSettings.Setting_Vibrate, RingSettings.Setting_Silent};
        // For each ringer mode, its setting is switched off and then on; a ringing call must flash
        // only while the setting is on.
        for (int i = 0; i < modes.length; i++) {
            audio.setRingerMode(modes[i]);
            prefs.edit().putBoolean(keys[i], false).commit();
            callState(TelephonyManager.CALL_STATE_RINGING);
            assertEquals(keys[i] + " off", 0, FlashRingCamera.RingMode);

            prefs.edit().putBoolean(keys[i], true).commit();
            // A second RINGING update, with no idle state in between, must start the flash once
            // the setting has been turned on.
            callState(TelephonyManager.CALL_STATE_RINGING);
            assertEquals(keys[i] + " on", 1, FlashRingCamera.RingMode);
            callState(TelephonyManager.CALL_STATE_IDLE);
            assertEquals(0, FlashRingCamera.RingMode);
        }
    }

    @Test
    public void callCountStopsTheFlashAndTwentyMeansAlways() {
        // With a count of 2 the call flash stops by itself: after 500 ms the torch does not come
        // on during a further 500 ms.
        prefs.edit().putInt(RingSettings.Setting_CallTimes, 2).commit();
        startService();
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(waitFor(() -> "torch".equals(flashMode())));
        runFor(500);
        assertTrue(!waitFor(() -> "torch".equals(flashMode()), 500));
        callState(TelephonyManager.CALL_STATE_IDLE);
        // Destroys the first service and frees the camera, so the second part begins from a clean
        // state with a new service.
        endStarted();

        // A count of 20 means no limit: 2.5 s into the ring, the torch still comes on.
        prefs.edit().putInt(RingSettings.Setting_CallTimes, 20).commit();
        startService();
        callState(TelephonyManager.CALL_STATE_RINGING);
        runFor(2500);
        assertTrue(waitFor(() -> "torch".equals(flashMode()), 500));
        callState(TelephonyManager.CALL_STATE_IDLE);
    }

    @Test
    public void batteryBelowTheCutoffStopsCallFlashes() {
        startService();
        // Level 0 is below the default cutoff and keeps the flash off; 15 is not below it, while 5
        // is.
        battery(0);
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(0, FlashRingCamera.RingMode);

        battery(15);
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(1, FlashRingCamera.RingMode);
        assertTrue(waitFor(() -> "torch".equals(flashMode())));
        // Dropping below the cutoff mid-call must not leave the LED stuck: ending the call still
        // releases the camera.
        battery(5);
        callState(TelephonyManager.CALL_STATE_IDLE);
        runFor(100);
        assertNull("a call that ends under the cutoff still stops its flash", flashMode());
        assertEquals(0, FlashRingCamera.RingMode);
    }

    @Test
    public void smsKeepsToTheWorkingDaysAndHours() {
        // Ordered so that Calendar.DAY_OF_WEEK minus 1 picks today's key: Sunday's 1 gives index
        // 0.
        String[] dayKeys = {RingSettings.Setting_SUN, RingSettings.Setting_MON, RingSettings.Setting_TUE,
                RingSettings.Setting_WED, RingSettings.Setting_THU, RingSettings.Setting_FRI, RingSettings.Setting_SAT};
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;
        startService();

        prefs.edit().putBoolean(dayKeys[today], false).commit();
        broadcast(SMS);
        assertEquals("today switched off", 0, FlashRingCamera.RingMode);

        // Today is switched back on and tomorrow off; the last check shows that tomorrow's setting
        // does not affect today's SMS.
        prefs.edit().putBoolean(dayKeys[today], true).putBoolean(dayKeys[(today + 1) % 7], false).commit();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // A window two to four hours ahead excludes the current hour: at 10:xx it is 12:00-14:00,
        // and at 22:xx the modulo makes it 00:00-02:00.
        String start = String.format("%02d:00", (hour + 2) % 24), end = String.format("%02d:00", (hour + 4) % 24);
        prefs.edit().putString(RingSettings.Setting_STime, start).putString(RingSettings.Setting_ETime, end).commit();
        broadcast(SMS);
        assertEquals("outside " + start + "-" + end, 0, FlashRingCamera.RingMode);

        // With the end moved to HH:59 of the current hour and the start still two hours ahead, the
        // window wraps past midnight and covers now: at 10:xx it runs from 12:00 to 10:59.
        prefs.edit().putString(RingSettings.Setting_ETime, String.format("%02d:59", hour)).commit();
        broadcast(SMS);
        assertEquals("another day off, inside the window", 2, FlashRingCamera.RingMode);
    }

    @Test
    public void strongShakeStopsTheCallFlash() {
        // Shake-to-stop is turned on, and an accelerometer is added before the service is created.
        prefs.edit().putBoolean(RingSettings.Setting_Shake, true).commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        startService();
        callState(TelephonyManager.CALL_STATE_RINGING);

        // The first vector's length is about 19.9 and the second's about 21.4; only the second is
        // expected to stop the call flash.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{3f, 9.8f, 17f}).build());
        assertEquals(1, FlashRingCamera.RingMode);

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, -19f, 9.8f}).build());
        runFor(100);
        assertEquals(0, FlashRingCamera.RingMode);
        assertNull(flashMode());
        // Stopping by shake must also remove the sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
