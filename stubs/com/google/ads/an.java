/*
 * Stand-in for the ad SDK's store of hidden names and jar. It holds none of that data: each
 * accessor gives an empty string.
 */
package com.google.ads;

public class an {
    private static final String NONE = "";

    public static String a() { return NONE; }
    public static String b() { return NONE; }
    public static String c() { return NONE; }
    public static String d() { return NONE; }
    public static String e() { return NONE; }
    public static String f() { return NONE; }
    public static String g() { return NONE; }
    public static String h() { return NONE; }
    public static String i() { return NONE; }
    public static String j() { return NONE; }
    public static String k() { return NONE; }
    public static String l() { return NONE; }
}
