/*
 * Collects requested and granted permission names in two lazily created lists and turns them into
 * comma-joined strings of short names. The add methods append single names or whole arrays;
 * populate and getGrantedString then cut each entry down to the text after its last dot and join
 * the results with commas. A list that was never added to stays null, and its output is null too.
 */
package ro.brarelio.secured_core.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportingAppPermission {

    private List<String> requested;
    private List<String> granted;

    /**
     * Non-static inner class, so instances are made by populate on an existing
     * ReportingAppPermission; each field holds a comma-joined list or null.
     */
    public class ReportingAppBody {
        public String requested;
        public String granted;
    }

    public ReportingAppBody populate() {
        ReportingAppBody result = new ReportingAppBody();

        if (requested != null) {
            String[] requestedString = new String[requested.size()];
            int id = 0;
            for (String permission: requested) {
                // Keeps only the text after the last dot: "android.permission.CAMERA" splits into
                // three segments and yields "CAMERA", while a name without dots is kept whole.
                String[] segments = permission.split("\\.");
                requestedString[id++] = segments[segments.length-1];
            }
            result.requested = TextUtils.join(",", requestedString);
        }

        if (granted != null) {
            String[] grantedString = new String[granted.size()];
            int id = 0;
            for (String permission: granted) {
                String[] segments = permission.split("\\.");
                grantedString[id++] = segments[segments.length-1];
            }
            result.granted = TextUtils.join(",", grantedString);
        }

        return result;
    }

    public void addRequested(String perm) {
        if (requested == null)
            requested = new ArrayList<>();
        requested.add(perm);
    }

    public void addRequested(String[] perm) {
        // A null array is ignored and does not create the list.
        if (perm == null)
            return;
        if (requested == null)
            requested = new ArrayList<>();
        for (String p: perm) {
            requested.add(p);
        }
    }

    public void addGranted(String perm) {
        if (granted == null)
            granted = new ArrayList<>();
        granted.add(perm);
    }

    public void addGranted(String[] perm) {
        if (perm == null)
            return;
        if (granted == null)
            granted = new ArrayList<>();
        for (String p: perm) {
            granted.add(p);
        }
    }

    public String getGrantedString() {
        if (granted != null) {
            String[] grantedString = new String[granted.size()];
            int id = 0;
            for (String permission: granted) {
                String[] segments = permission.split("\\.");
                grantedString[id++] = segments[segments.length-1];
            }
            return TextUtils.join(",", grantedString);
        }

        return null;
    }
}
