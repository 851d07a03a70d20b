package com.welrarel.network;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU running (PARTIAL_WAKE_LOCK) between acquireLock and releaseLock.
 */
public class CpuWakeLock {
    private final PowerManager.WakeLock wakeLock;

    public CpuWakeLock(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "1Dial:sip");
    }

    public void acquireLock() {
        this.wakeLock.acquire();
    }

    public void releaseLock() {
        this.wakeLock.release();
    }
}
