/*
 * Request body pairing a package name with a permissions array for the permissions call;
 * addPermission grows the array one slot at a time.
 */
package ro.brarelio.secured_core.models;

import com.google.gson.annotations.SerializedName;

public class ReportingAppPermissions {
    @SerializedName("packageName")
    public String packageName;

    @SerializedName("permissions")
    public String[] permissions;

    public ReportingAppPermissions() {

    }

    public ReportingAppPermissions(String packageName) {
        this.packageName = packageName;
    }

    public ReportingAppPermissions(String packageName, String[] permissions) {
        this.packageName = packageName;
        this.permissions = permissions;
    }

    /**
     * Copies into a new array one longer on each call, so n additions copy O(n²) elements; for
     * example ["a","b"] plus "c" gives ["a","b","c"].
     */
    public void addPermission(String perm) {
        String[] old = permissions;
        if (old == null) {
            permissions = new String[1];
        } else {
            permissions = new String[old.length + 1];
            // keep the existing entries in front of the new one
            for (int id = 0; id < old.length; id++) {
                permissions[id] = old[id];
            }
        }

        permissions[permissions.length - 1] = perm;
    }
}
