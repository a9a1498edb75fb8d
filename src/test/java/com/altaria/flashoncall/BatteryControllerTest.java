/*
 * Checks that the battery receiver copies each broadcast level into BatterytInfo only while it is
 * registered: after unregistering, a level of 7 leaves the stored 42.
 */
package com.altaria.flashoncall;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BatteryControllerTest extends FlashTestBase {
    @Test
    public void registeredReceiverRecordsTheLevelUntilUnregistered() {
        BatteryController.RegisterBattery(app);
        battery(42);
        assertEquals(42, BatterytInfo.getBattery_Life());

        BatteryController.UnRegisterBattery(app);
        battery(7);
        assertEquals(42, BatterytInfo.getBattery_Life());
    }
}
