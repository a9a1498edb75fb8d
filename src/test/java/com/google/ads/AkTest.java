/*
 * Builds an ak from a key and the Robolectric application, then checks that ak.c is false and that
 * calls b and c leave exactly two entries, each field 2 with that key, in written.
 */
package com.google.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.AbstractMap;
import java.util.Collections;

/**
 * The test sits in package com.google.ads so it can read the package-private written list.
 */
@RunWith(RobolectricTestRunner.class)
public class AkTest {
    @Test
    public void collectorWritesTheKeyAndSkipsWhatIsMissing() {
        ak collector = ak.a("some-key", RuntimeEnvironment.getApplication());
        assertFalse(ak.c);

        collector.b(RuntimeEnvironment.getApplication());
        collector.c(RuntimeEnvironment.getApplication());
        assertEquals(Collections.nCopies(2, new AbstractMap.SimpleEntry<Integer, Object>(2, "some-key")), collector.written);
    }
}
