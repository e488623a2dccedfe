/*
 * Totals traffic for mobile and Wi-Fi. Each public getter picks a network type and a direction,
 * plus a subscriber id for mobile that is looked up again on every call, then hands off to one of
 * two private queries. Device figures come from one summary bucket; per-uid figures add up every
 * bucket of a detail query. Both queries run from epoch 0 to now, and any exception yields 0, so 0
 * can mean either no traffic or a failed query.
 */
package ro.brarelio.secured_core.utils;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

/**
 * Bytes received (rx) and sent (tx) from 0 to now, read from NetworkStatsManager (API 23+), for
 * the whole device or for one uid. A query that fails counts 0.
 */
public class NetworkStatsHelper {

    private final NetworkStatsManager networkStatsManager;

    // the package queries take their uid as an argument
    public NetworkStatsHelper(NetworkStatsManager networkStatsManager, int packageUid) {
        this.networkStatsManager = networkStatsManager;
    }

    public long getAllRxBytesMobile(Context context) {
        return getDeviceBytes(ConnectivityManager.TYPE_MOBILE, getSubscriberId(context), true);
    }

    public long getAllTxBytesMobile(Context context) {
        return getDeviceBytes(ConnectivityManager.TYPE_MOBILE, getSubscriberId(context), false);
    }

    public long getAllRxBytesWifi() {
        return getDeviceBytes(ConnectivityManager.TYPE_WIFI, null, true);
    }

    public long getAllTxBytesWifi() {
        return getDeviceBytes(ConnectivityManager.TYPE_WIFI, null, false);
    }

    public long getPackageRxBytesMobile(Context context, int uid) {
        return getPackageBytes(ConnectivityManager.TYPE_MOBILE, getSubscriberId(context), uid, true);
    }

    public long getPackageTxBytesMobile(Context context, int uid) {
        return getPackageBytes(ConnectivityManager.TYPE_MOBILE, getSubscriberId(context), uid, false);
    }

    public long getPackageRxBytesWifi(int uid) {
        return getPackageBytes(ConnectivityManager.TYPE_WIFI, null, uid, true);
    }

    public long getPackageTxBytesWifi(int uid) {
        return getPackageBytes(ConnectivityManager.TYPE_WIFI, null, uid, false);
    }

    private long getDeviceBytes(int networkType, String subscriberId, boolean rx) {
        try {
            // querySummaryForDevice folds the whole range into a single bucket, so one read gives
            // the device total.
            NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(networkType, subscriberId, 0, System.currentTimeMillis());
            return rx ? bucket.getRxBytes() : bucket.getTxBytes();
        } catch (Exception ex) {
            return 0;
        }
    }

    private long getPackageBytes(int networkType, String subscriberId, int uid, boolean rx) {
        long bytes = 0;
        try {
            NetworkStats networkStats = networkStatsManager.queryDetailsForUid(networkType, subscriberId, 0, System.currentTimeMillis(), uid);
            // One Bucket is reused: getNextBucket overwrites its fields on each pass, and each
            // value is added before the next call.
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                // For buckets holding 60 and 40 received bytes, an rx query returns 100.
                bytes += rx ? bucket.getRxBytes() : bucket.getTxBytes();
            }
            networkStats.close();
        } catch (Exception ex) {
            // A failure partway through drops the running sum and reports 0.
            return 0;
        }
        return bytes;
    }

    private String getSubscriberId(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getSubscriberId();
        } catch (Exception ex) {
            // without READ_PHONE_STATE the mobile figures are queried for any subscriber
            return null;
        }
    }
}
