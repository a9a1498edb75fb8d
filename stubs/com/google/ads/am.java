/*
 * Stand-in for the ad SDK's decryption helper. It holds no key and decodes nothing: both calls
 * fail with am.a, so the hidden names and jar are never loaded.
 */
package com.google.ads;

public class am {
    public static byte[] a(String key) throws a {
        throw new a();
    }

    public static byte[] a(byte[] key, String data) throws a, ao {
        throw new a();
    }

    /** The data can't be decrypted. */
    public static class a extends Exception {
    }
}
