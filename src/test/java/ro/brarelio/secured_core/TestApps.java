/*
 * Fakes an installed device for the tests and the example. Each install registers a package with
 * Robolectric's package manager and a matching ACTION_MAIN/CATEGORY_LAUNCHER activity, so the app
 * shows up both in package lookups and in launcher queries. addUsage records usage through the
 * usage stats shadow. Every install gets version 1.0, a source path under /data/app and a uid
 * derived from the package name.
 */
package ro.brarelio.secured_core;

import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/**
 * Plays the device in tests and in the example: installs launcher apps and records their usage.
 */
public final class TestApps {

    /**
     * Public for the example, which sits in another package; the installed app requests no
     * permissions.
     */
    public static ResolveInfo install(String pkg, String label, int flags) {
        return install(pkg, label, flags, null, null);
    }

    static ResolveInfo install(String pkg, String label, int flags, String[] permissions, int[] permissionFlags) {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = permissionFlags;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        // Keeps uids in 10000 to 19999; taking the remainder before abs keeps the value in range
        // even for Integer.MIN_VALUE. A hash of -123456 gives 10000 + 3456 = 13456.
        info.applicationInfo.uid = 10000 + Math.abs(pkg.hashCode() % 10000);
        shadowOf(context.getPackageManager()).installPackage(info);
        return addLauncherActivity(pkg, label, info.applicationInfo);
    }

    static ResolveInfo addLauncherActivity(String pkg, String label, ApplicationInfo applicationInfo) {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = pkg;
        // Putting the label in the activity name lets one package carry several launcher
        // activities with distinct names.
        resolveInfo.activityInfo.name = pkg + ".Main" + label;
        resolveInfo.activityInfo.nonLocalizedLabel = label;
        resolveInfo.activityInfo.applicationInfo = applicationInfo;
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(main, resolveInfo);
        return resolveInfo;
    }

    /**
     * Records one usage of pkg in the given interval, in a bucket that ends at lastTimeUsed.
     */
    public static void addUsage(int interval, String pkg, long lastTimeUsed, long foreground) {
        UsageStatsManager manager = (UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE);
        // The record's first timestamp is set one hour before lastTimeUsed, which ReportTest
        // relies on.
        shadowOf(manager).addUsageStats(interval, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(lastTimeUsed - 3600_000).setLastTimeStamp(lastTimeUsed)
                .setLastTimeUsed(lastTimeUsed).setTotalTimeInForeground(foreground).build());
    }
}
