package com.altaria.flashoncall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Resets the app's static state before each test and ends what a test started after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class FlashTestBase {
    protected Application app;
    protected SharedPreferences prefs;
    private final List<ComponentController<?, ?>> started = new ArrayList<>();

    @Before
    public void resetStatics() {
        app = RuntimeEnvironment.getApplication();
        RingSettings.settings = null;
        FlashRingCamera.RingMode = 0;
        FlashRingCamera.ReleaseCamera(0);
        prefs = app.getSharedPreferences("Preference", 0);
        prefs.edit().putInt(RingSettings.Setting_Speed, 50).putInt(RingSettings.Setting_NotificationSpeed, 50).commit();
    }

    @After
    public void endStarted() {
        for (ComponentController<?, ?> controller : started) {
            try {
                if (controller instanceof ActivityController) {
                    ((ActivityController<?>) controller).pause().stop();
                }
                controller.destroy();
            } catch (RuntimeException alreadyEnded) {
            }
        }
        started.clear();
        runFor(300); // lets the flash threads that end by themselves run out
        FlashRingCamera.RingMode = 0;
        FlashRingCamera.ReleaseCamera(0);
    }

    /** Keeps the controller so that its component is destroyed after the test. */
    protected <C extends ComponentController<?, ?>> C track(C controller) {
        started.add(controller);
        return controller;
    }

    /** The flash mode of the camera that FlashRingCamera holds, or null when it holds none. */
    protected static String flashMode() {
        Camera camera = ReflectionHelpers.getStaticField(FlashRingCamera.class, "camera");
        return camera == null ? null : camera.getParameters().getFlashMode();
    }

    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    protected void callState(int state) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(state, "5550100");
        idle();
    }

    /** The flash that holds the LED under the given mode lights it, runs out and frees the camera. */
    protected static void assertBlinksThenFrees(int mode) {
        assertEquals(mode, FlashRingCamera.RingMode);
        assertTrue(waitFor(() -> "torch".equals(flashMode())));
        assertTrue(waitFor(() -> FlashRingCamera.RingMode == 0));
        runFor(60);
        assertNotEquals("torch", flashMode());
    }

    protected void battery(int level) {
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the flash threads work, until the condition holds or 3 s pass. */
    protected static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 3000);
    }

    protected static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(5);
        }
        return false;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static int shade(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Runs the main looper for the given time. */
    protected static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            sleep(5);
        }
        idle();
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
