package ro.brarelio.secured_core.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageManagerHelper {

    /**
     * Returns the uid of an installed package, or -1 when the package is not installed.
     */
    public static int getPackageUid(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
