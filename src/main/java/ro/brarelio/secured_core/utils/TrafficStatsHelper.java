/*
 * Static pass-throughs to TrafficStats that keep no state of their own; the per-uid figures cover
 * all networks together.
 */
package ro.brarelio.secured_core.utils;

import android.net.TrafficStats;

/**
 * Traffic in bytes since boot, for the levels below API 23. Wi-Fi is the total less mobile.
 */
public class TrafficStatsHelper {

    public static long getAllRxBytesMobile() {
        return TrafficStats.getMobileRxBytes();
    }

    public static long getAllTxBytesMobile() {
        return TrafficStats.getMobileTxBytes();
    }

    public static long getAllRxBytesWifi() {
        // For example, 5000 bytes received in total with 1200 of them on mobile gives 3800 for
        // Wi-Fi.
        return TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes();
    }

    public static long getAllTxBytesWifi() {
        return TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes();
    }

    public static long getPackageRxBytes(int uid) {
        return TrafficStats.getUidRxBytes(uid);
    }

    public static long getPackageTxBytes(int uid) {
        return TrafficStats.getUidTxBytes(uid);
    }
}
