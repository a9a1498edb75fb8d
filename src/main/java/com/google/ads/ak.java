/*
 * Calls five static methods that are looked up by reflection in classes loaded at run time, and
 * wraps their failures in the nested exception a. b(String, Context) runs the one-time setup under
 * a lock: it stores the string, lets f load the classes and methods, and records a first value
 * from b(). The overridden b(Context) and c(Context) then pass each available value to the
 * inherited a(int, value) under a fixed number. A value whose getter throws a is skipped, and the
 * first IOException stops the rest.
 */
package com.google.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ak extends aj {
    /**
     * d through h stay null until f succeeds. Each getter below throws a while its method is null.
     */
    private static Method d = null;
    private static Method e = null;
    private static Method f = null;
    private static Method g = null;
    private static Method h = null;

    /**
     * The string given to setup, which a() returns.
     */
    private static String i = null;

    /**
     * The value of b() captured at setup. It stays 0 if setup did not reach that step.
     */
    private static long j = 0;
    /**
     * Set only when setup finishes without an exception, so a failed setup is tried again on the
     * next call.
     */
    public static boolean c = false;

    //collect behavior from touch input
    public static ArrayList<Long> a(MotionEvent ev, DisplayMetrics metrics) throws a {

        try {
            // Throws a when g is unset or ev is null. Reflection failures are wrapped with their
            // cause.
            if (g != null && ev != null) {
                return (ArrayList<Long>) g.invoke(null, ev, metrics);
            }
        } catch (IllegalAccessException ex) {
            throw new a(ex);
        } catch (InvocationTargetException ex) {
            throw new a(ex);
        }

        throw new a();
    }

    //get the current time
    public static Long b() throws a {
        try {
            // Throws a when d has not been loaded.
            if (d != null) {
                return (Long) d.invoke(null);
            }
        } catch (IllegalAccessException ex) {
            throw new a(ex);
        } catch (InvocationTargetException ex) {
            throw new a(ex);
        }

        throw new a();
    }

    public static String a() throws a {
        // Throws a until setup has stored the string.
        if (i != null) {
            return i;
        }

        throw new a();
    }

    public static String c() throws a {
        try {
            if (e != null) {
                return (String) e.invoke(null);
            }
        } catch (IllegalAccessException ex) {
            throw new a(ex);
        } catch (InvocationTargetException ex) {
            throw new a(ex);
        }

        throw new a();
    }

    public static String d(Context context) throws a {
        try {
            if (h != null) {
                String token = (String) h.invoke(null, context);
                // A null result from h is treated like an unloaded method and throws a.
                if (token != null) {
                    return token;
                }
            }
        } catch (IllegalAccessException ex) {
            throw new a(ex);
        } catch (InvocationTargetException ex) {
            throw new a(ex);
        }

        throw new a();
    }

    public static String e(Context context) throws a {
        try {
            if (f != null) {
                ByteBuffer buffer = (ByteBuffer) f.invoke(null, context);

                if (buffer != null) {
                    // array() hands ap.a the buffer's whole backing array, whatever its position
                    // or limit.
                    return ap.a(buffer.array(), false);
                }
            }
        } catch (IllegalAccessException ex) {
            throw new a(ex);
        } catch (InvocationTargetException ex) {
            throw new a(ex);
        }

        throw new a();
    }

    protected ak(Context context) {
        super(context);
    }

    public static ak a(String K, Context context) {
        // Setup does nothing once it has succeeded, so repeated calls only build new instances.
        b(K, context);
        return new ak(context);
    }

    // an IOException stops the collection, a missing value is skipped
    @Override
    protected void b(Context context) {
        try {
            // Values go out in the order 1, 2, 25, 24. The final IOException needs no return
            // because nothing follows it.
            a(1, c());
        } catch (a ex) {
        } catch (IOException ex) {
            return;
        }

        try {
            a(2, a());
        } catch (a ex) {
        } catch (IOException ex) {
            return;
        }

        try {
            a(25, b().longValue());
        } catch (a ex) {
        } catch (IOException ex) {
            return;
        }

        try {
            a(24, d(context));
        } catch (a ex) {
        } catch (IOException ex) {
        }
    }

    @Override
    protected void c(Context context) {
        try {
            a(2, a());
        } catch (a ex) {
        } catch (IOException ex) {
            return;
        }

        try {
            a(1, c());
        } catch (a ex) {
        } catch (IOException ex) {
            return;
        }

        try {
            // When setup recorded j, the difference is sent as well: with j = 1000 and l = 1500,
            // number 17 gets 500 and number 23 gets 1000.
            long l = b();
            a(25, l);
            if (j != 0) {
                a(17, l - j);
                a(23, j);
            }
        } catch (a ex) {
        } catch (IOException ex) {
            return;
        }

        try {
            // The inherited fields a and b are passed as the event and the metrics. Numbers 14 and
            // 15 take the first two entries, and 16 is sent only when a third entry exists.
            ArrayList<Long> times = a(a, b);

            a(14, times.get(0).longValue());
            a(15, times.get(1).longValue());
            if (times.size() >= 3) {
                a(16, times.get(2).longValue());
            }
        } catch (a ex) {
        } catch (IOException ex) {
            return;
        }

        try {
            a(27, e(context));
        } catch (a ex) {
        } catch (IOException ex) {
        }
    }

    //load the reflected methods once
    public static synchronized void b(String K, Context context) {
        try {
            // Runs under the class lock. A failure leaves c false but keeps the new i, so the next
            // call repeats the loading.
            if (!c) {
                ak.i = K;
                ak.f(context);
                ak.j = ak.b();
                c = true;
            }
        } catch (UnsupportedOperationException ex) {
        } catch (a ex) {
        }
    }

    private static String b(byte[] enckey, String data) throws a {
        String res = null;

        try {
            // The bytes from am.a for this key and data are read as UTF-8 text. Every listed
            // failure is rethrown as a.
            byte[] dbytes = am.a(enckey, data);
            res = new String(dbytes, "UTF-8");
        } catch (am.a ex) {
            throw new a(ex);
        } catch (ao ex) {
            throw new a(ex);
        } catch (UnsupportedEncodingException ex) {
            throw new a(ex);
        }

        return res;
    }

    //decrypt the embedded jar and load its methods dynamically
    private static void f(Context context) throws a {
        try {
            // The first am.a result is used as the key for the second call, and the second call's
            // bytes are written to a temporary jar in the cache directory.
            byte[] key = am.a(an.a());
            byte[] jbuffer = am.a(key, an.b());
            File jtemp = File.createTempFile("ads", ".jar", context.getCacheDir());

            FileOutputStream stream = new FileOutputStream(jtemp);
            try {
                stream.write(jbuffer, 0, jbuffer.length);
            } finally {
                stream.close();
            }

            // Output from the loader goes to the cache directory, and the app's own class loader
            // is the parent.
            DexClassLoader cl = new DexClassLoader(jtemp.getAbsolutePath(),
                    context.getCacheDir().getAbsolutePath(), null,
                    context.getClassLoader());

            // Each class name and method name is text produced by b(key, ...) from an values.
            Class clazzTime = cl.loadClass(b(key, an.c()));
            Class clazzName = cl.loadClass(b(key, an.i()));
            Class clazzBuffer = cl.loadClass(b(key, an.g()));
            Class clazzTouch = cl.loadClass(b(key, an.k()));
            Class clazzToken = cl.loadClass(b(key, an.e()));

            // f and h take a Context, g takes a MotionEvent and DisplayMetrics, and d and e take
            // no arguments, matching the invoke calls above.
            d = clazzTime.getMethod(b(key, an.d()));
            e = clazzName.getMethod(b(key, an.j()));
            f = clazzBuffer.getMethod(b(key, an.h()), Context.class);
            g = clazzTouch.getMethod(b(key, an.l()), new Class[]{MotionEvent.class, DisplayMetrics.class});
            h = clazzToken.getMethod(b(key, an.f()), Context.class);

            // clean up the temporary files
            String fileName = jtemp.getName();
            // The jar and a .dex file with the same base name are deleted only after every method
            // is found. An exception earlier in this method skips the deletion.
            jtemp.delete();
            File dtemp = new File(context.getCacheDir(), fileName.replace(".jar", ".dex"));
            dtemp.delete();

        } catch (ao ex) {
            throw new a(ex);
        } catch (FileNotFoundException ex) {
            throw new a(ex);
        } catch (IOException ex) {
            throw new a(ex);
        } catch (ClassNotFoundException ex) {
            throw new a(ex);
        } catch (am.a ex) {
            throw new a(ex);
        } catch (NoSuchMethodException ex) {
            throw new a(ex);
        }
    }

    /**
     * The single checked exception used on every failure path in this class. It keeps the cause
     * when there is one.
     */
    public static class a extends Exception {
        public a() {
            super();
        }

        public a(Throwable t) {
            super(t);
        }
    }

}
