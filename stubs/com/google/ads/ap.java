/* Stand-in for the ad SDK's bytes-to-text helper: Base64 through android.util.Base64. */
package com.google.ads;

import android.util.Base64;

public class ap {
    public static String a(byte[] bytes, boolean urlSafe) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0));
    }
}
