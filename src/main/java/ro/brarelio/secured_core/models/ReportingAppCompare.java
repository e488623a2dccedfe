/*
 * Gson request body carrying an "applications" string array for compare.
 */
package ro.brarelio.secured_core.models;

import com.google.gson.annotations.SerializedName;

public class ReportingAppCompare {
    @SerializedName("applications")
    public String[] applications;
}
