/*
 * Checks that a boot-completed broadcast starts FlashOnCallService when one flash option is on,
 * here only SMS.
 */
package com.altaria.flashoncall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class ReceiveBootCompleteTest extends FlashTestBase {
    @Test
    public void bootStartsTheServiceWhenAnOptionIsOn() {
        // The other three options are stored false, so SMS alone decides the outcome; commit
        // writes before the broadcast is sent.
        prefs.edit().putBoolean(RingSettings.Setting_Normal, false).putBoolean(RingSettings.Setting_Vibrate, false)
                .putBoolean(RingSettings.Setting_Silent, false).putBoolean(RingSettings.Setting_SMS, true).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FlashOnCallService.class.getName(), started.getComponent().getClassName());
    }
}
