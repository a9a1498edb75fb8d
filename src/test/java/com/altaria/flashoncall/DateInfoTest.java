/*
 * Pins down DateInfo's time arithmetic: minutes since midnight from HH:mm strings, an inclusive
 * window check that wraps past midnight, and a weekday number that starts at Monday.
 */
package com.altaria.flashoncall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

public class DateInfoTest {
    private final DateInfo dateInfo = new DateInfo();

    @Test
    public void timeWindowIsInclusiveAndWrapsPastMidnight() {
        assertTrue(dateInfo.isBetween2Time(540, 540, 1020));
        assertTrue(dateInfo.isBetween2Time(1020, 540, 1020));
        assertFalse(dateInfo.isBetween2Time(1021, 540, 1020));

        // Start 1320 (22:00) lies after end 360 (06:00), so the window wraps: 1380 and 300 fall
        // inside it, while 720 falls outside.
        assertTrue(dateInfo.isBetween2Time(1380, 1320, 360));
        assertTrue(dateInfo.isBetween2Time(300, 1320, 360));
        assertFalse(dateInfo.isBetween2Time(720, 1320, 360));

        assertTrue(dateInfo.isBetween2Time(600, 600, 600));
        assertFalse(dateInfo.isBetween2Time(601, 600, 600));
    }

    @Test
    public void minutesFromHHmmAndMalformedGiveZero() {
        assertEquals(450, dateInfo.GetTotalMinFromString("07:30"));
        assertEquals(1439, dateInfo.GetTotalMinFromString("23:59"));
        // A string with no colon, or with parts that are not digits, must give 0 without throwing.
        assertEquals(0, dateInfo.GetTotalMinFromString("7"));
        assertEquals(0, dateInfo.GetTotalMinFromString("ab:cd"));
    }

    @Test
    public void weekRunsFromMondayOneToSundaySeven() {
        // Indexed by Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday 7. Slot 0 is never read,
        // so Sunday maps to 7 and Monday to 1.
        int[] expected = {0, 7, 1, 2, 3, 4, 5, 6};
        assertEquals(expected[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)], dateInfo.GetWeek());
    }
}
