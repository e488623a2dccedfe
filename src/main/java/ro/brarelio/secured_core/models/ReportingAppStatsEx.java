/*
 * Adds first and last timestamps to the per-application report fields.
 */
package ro.brarelio.secured_core.models;

public class ReportingAppStatsEx extends ReportingAppStats {
    public long firstTimeStamp;
    public long lastTimeStamp;
}
