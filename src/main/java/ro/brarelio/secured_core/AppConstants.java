/*
 * Pairs each UsageStatsManager interval with a lower-case name, so a period kept or sent as text
 * can be turned back into the constant that a usage query needs.
 */
package ro.brarelio.secured_core;

import android.app.usage.UsageStatsManager;

public class AppConstants {

    //Usage stats query intervals, indexed 0..3 for daily, weekly, monthly and yearly
    public static final String[] APP_QUERY_INTERVALS = {"daily", "weekly", "monthly", "yearly"};
    /**
     * Index of "yearly" in APP_QUERY_INTERVALS, the same position YEARLY has in the enum.
     */
    public static final int APP_QUERY_INT_YEARLY = 3;

    public enum StatsUsageInterval {
        DAILY(UsageStatsManager.INTERVAL_DAILY, APP_QUERY_INTERVALS[0]),
        WEEKLY(UsageStatsManager.INTERVAL_WEEKLY, APP_QUERY_INTERVALS[1]),
        MONTHLY(UsageStatsManager.INTERVAL_MONTHLY, APP_QUERY_INTERVALS[2]),
        YEARLY(UsageStatsManager.INTERVAL_YEARLY, APP_QUERY_INTERVALS[3]);

        private final int mInterval;
        private final String mStringRepresentation;

        StatsUsageInterval(int interval, String stringRepresentation) {
            this.mInterval = interval;
            this.mStringRepresentation = stringRepresentation;
        }

        /**
         * The UsageStatsManager.INTERVAL_* value to pass to a usage query.
         */
        public int getInterval() {
            return mInterval;
        }

        /**
         * Returns the interval named by one of APP_QUERY_INTERVALS, or null for any other string.
         */
        public static StatsUsageInterval getValue(String stringRepresentation) {
            // Matching is exact and case-sensitive: "weekly" gives WEEKLY and "Weekly" gives null.
            // A null argument also gives null, because equals(null) is false.
            for (StatsUsageInterval interval : values()) {
                if (interval.mStringRepresentation.equals(stringRepresentation)) {
                    return interval;
                }
            }
            return null;
        }
    }
}
