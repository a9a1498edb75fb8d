/*
 * Stand-in for the ad SDK's signal collector base: it sends nothing. Each field a subclass writes
 * is kept, in order, in written, where code of this package can read it.
 */
package com.google.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class aj {
    /** The last touch, if any was seen; none is here. */
    protected MotionEvent a;
    protected DisplayMetrics b;
    final List<Map.Entry<Integer, Object>> written = new ArrayList<Map.Entry<Integer, Object>>();

    protected aj(Context context) {
        b = context.getResources().getDisplayMetrics();
    }

    protected abstract void b(Context context);

    protected abstract void c(Context context);

    protected void a(int field, String value) throws IOException {
        written.add(new AbstractMap.SimpleEntry<Integer, Object>(field, value));
    }

    protected void a(int field, long value) throws IOException {
        written.add(new AbstractMap.SimpleEntry<Integer, Object>(field, value));
    }
}
