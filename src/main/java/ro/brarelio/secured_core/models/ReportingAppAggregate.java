package ro.brarelio.secured_core.models;

/**
 * Aggregated figures of one app in ReportingAppStats.aggregate, over the period from periodStart
 * to periodEnd (ms).
 */
public class ReportingAppAggregate {
    public long foregroundCpuTime;              // msecs
    public long mobileDataConsumed;             // bytes
    public long wifiDataConsumed;               // bytes
    private long periodStart;
    private long periodEnd;

    public void setPeriodStart(long periodStart) {
        this.periodStart = periodStart;
    }

    public void setPeriodEnd(long periodEnd) {
        this.periodEnd = periodEnd;
    }
}
