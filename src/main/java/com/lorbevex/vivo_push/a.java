package com.lorbevex.vivo_push;

/**
 * Keeps the vivo push reg id that VivoMessageReceiver hands on.
 */
public class a {
    private static final a instance = new a();
    volatile String regId;

    public static a b() {
        return instance;
    }

    public void a(String s) {
        regId = s;
    }
}
