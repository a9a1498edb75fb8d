/*
 * Drives both accessibility services with notification events under Robolectric. It decides
 * whether a notification flash started from FlashRingCamera.RingMode and from the held camera's
 * flash mode. Each case connects a service, marks one package as chosen and sets two blinks, a
 * full battery and the screen off. Single settings are then changed to show that an unchosen app,
 * a low battery, a lit screen or a call each keep the notification from flashing, and that a call
 * or SMS flash keeps the LED.
 */
package com.altaria.flashoncall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FlashAccessibilityServiceTest extends FlashTestBase {
    private static final String CHAT = "com.example.chat";

    /** Connects the service as the system does, with a chosen app, the screen off and a full battery. */
    private AccessibilityService connect(Class<? extends AccessibilityService> type) {
        AccessibilityService service = track(Robolectric.buildService(type)).create().get();
        // onServiceConnected is protected in AccessibilityService, so it is called through the
        // app's own class, whose override this same-package code can reach.
        if (service instanceof FlashAccessibilityService) {
            ((FlashAccessibilityService) service).onServiceConnected();
        } else {
            ((FlashAccessibilityServiceLow) service).onServiceConnected();
        }
        // A boolean stored under the package name marks that app as chosen for notification
        // flashes.
        prefs.edit().putBoolean(CHAT, true).putInt(RingSettings.Setting_NotificationTimes, 2).commit();
        battery(80);
        // Screen off is the state in which a notification is expected to flash; a later case turns
        // the screen back on to see the flash suppressed.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        return service;
    }

    private static void notify(AccessibilityService service, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
        // Runs pending main-looper work so that any flash the event starts is already under way
        // before the caller asserts.
        idle();
    }

    private void blinksOnceForChosenApp(Class<? extends AccessibilityService> type) {
        AccessibilityService service = connect(type);
        // Connecting is expected to start FlashOnCallService as well.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FlashOnCallService.class.getName(), started.getComponent().getClassName());

        notify(service, CHAT);
        // RingMode 3 marks a notification flash.
        assertBlinksThenFrees(3);
    }

    @Test
    public void notificationFromAChosenAppBlinks() {
        blinksOnceForChosenApp(FlashAccessibilityService.class);
    }

    @Test
    public void lowServiceBlinksTheSame() {
        blinksOnceForChosenApp(FlashAccessibilityServiceLow.class);
    }

    @Test
    public void appNotChosenOrLowBatteryIsIgnored() {
        AccessibilityService service = connect(FlashAccessibilityService.class);
        notify(service, "com.example.other");
        assertEquals(0, FlashRingCamera.RingMode);

        // With the cutoff at 50, a level of 49 is below it, so even the chosen app's notification
        // is ignored.
        prefs.edit().putInt(RingSettings.Setting_BatteryLife2, 50).commit();
        battery(49);
        notify(service, CHAT);
        assertEquals(0, FlashRingCamera.RingMode);
    }

    @Test
    public void screenOnAndCallStateFollowTheirSettings() {
        AccessibilityService service = connect(FlashAccessibilityService.class);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        notify(service, CHAT);
        assertEquals("screen on", 0, FlashRingCamera.RingMode);

        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // While Setting_CallOff keeps its default, a ringing call blocks the notification. Once it
        // is stored as false, the same notification flashes with mode 3.
        callState(TelephonyManager.CALL_STATE_RINGING);
        notify(service, CHAT);
        assertEquals("during a call", 0, FlashRingCamera.RingMode);

        prefs.edit().putBoolean(RingSettings.Setting_CallOff, false).commit();
        notify(service, CHAT);
        assertEquals("call allowed", 3, FlashRingCamera.RingMode);
        callState(TelephonyManager.CALL_STATE_IDLE);
    }

    @Test
    public void notificationGivesWayToACallOrSms() {
        // CallOff is false here, so the notification is not blocked by the setting, and the call
        // and SMS flashes are what it must yield to.
        prefs.edit().putBoolean(RingSettings.Setting_CallOff, false).putInt(RingSettings.Setting_SMSTimes, 2).commit();
        AccessibilityService service = connect(FlashAccessibilityService.class);
        // FlashOnCallService is built so that the ringing call and the SMS broadcast start flashes
        // of their own.
        track(Robolectric.buildService(FlashOnCallService.class)).create();

        callState(TelephonyManager.CALL_STATE_RINGING);
        notify(service, CHAT);
        callState(TelephonyManager.CALL_STATE_IDLE);
        // Once the call ends, the camera must be released, with no notification flash taking over
        // afterwards.
        runFor(150);
        assertEquals("after the call", 0, FlashRingCamera.RingMode);
        assertNull(flashMode());

        broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        notify(service, CHAT);
        // The notification comes in during the SMS flash and leaves RingMode at 2; the SMS flash
        // then runs out by itself.
        assertEquals(2, FlashRingCamera.RingMode);
        assertTrue(waitFor(() -> FlashRingCamera.RingMode == 0));
        runFor(150);
        assertEquals("after the SMS", 0, FlashRingCamera.RingMode);
        // Once the SMS flash has ended, the earlier notification has not relit the torch.
        assertNotEquals("torch", flashMode());
    }
}
