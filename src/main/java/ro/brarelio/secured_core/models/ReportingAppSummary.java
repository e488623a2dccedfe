/*
 * Report body with user id, mno, application stats and device info; deviceInfo is filled from
 * AppScanner.getDeviceName() when each instance is constructed.
 */
package ro.brarelio.secured_core.models;

import com.google.gson.annotations.SerializedName;

import ro.brarelio.secured_core.AppScanner;

public class ReportingAppSummary {
    @SerializedName("userId")
    public String userId;

    @SerializedName("mno")
    public String mno = "br_claro";

    @SerializedName("applications")
    public ReportingAppStats[] applications = null;

    @SerializedName("deviceInfo")
    public String deviceInfo = AppScanner.getDeviceName();
}
