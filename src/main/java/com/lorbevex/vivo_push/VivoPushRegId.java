package com.lorbevex.vivo_push;

/**
 * Keeps the vivo push reg id that VivoMessageReceiver hands on.
 */
public class VivoPushRegId {
    private static final VivoPushRegId instance = new VivoPushRegId();
    /**
     * Volatile, so an id set on the receiver's thread is seen by other readers. It is null until
     * the first setRegId.
     */
    volatile String regId;

    public static VivoPushRegId getInstance() {
        return instance;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }
}
