package ro.brarelio.secured_core.models;

/**
 * One app in ReportingAppSummary.applications. Fields without annotations serialize under their
 * Java names.
 */
public class ReportingAppStats {
    public String name;                         // App Name
    public String version;                      // App Version
    public String type;                         // App Type
    public String packageName;                  // App Package Name
    public boolean isKeepMarked;
    public long lastAccessTime;
    public ReportingAppPermission permissions;
    public ReportingAppAggregate aggregate;
    public String deviceInfo;                   // Device Info
}
