package ro.brarelio.secured_core.models;

import com.google.gson.annotations.SerializedName;

/**
 * One element of ResponseUserHistory.items; date is in ms.
 */
public class AppHistoryItem {
    @SerializedName("package_name")
    public String package_name;

    @SerializedName("date")
    public long date;

    @SerializedName("malware")
    public boolean malware;
}
