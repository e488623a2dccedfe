package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.ArrayList;
import java.util.List;

import ro.brarelio.secured_core.AppScanner;
import ro.brarelio.secured_core.models.ReportingAppCompare;
import ro.brarelio.secured_core.network.SecureDAPI;

/**
 * The library's example: plays a host app under Robolectric against the reporting stand-in, whose
 * address comes from the system property api.url (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();

        // the device's part: three launcher apps, used in the last hour, the first one most recently
        String[][] apps = {{"com.example.notes", "Notes"}, {"com.example.weather", "Weather"}, {"com.fake.flashlight", "Flashlight Pro"}};
        UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        for (int i = 0; i < apps.length; i++) {
            String[] app = apps[i];
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.versionName = "2.1";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.sourceDir = "/data/app/" + app[0] + "/base.apk";
            shadowOf(context.getPackageManager()).installPackage(info);
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = app[0];
            launcher.activityInfo.name = app[0] + ".MainActivity";
            launcher.activityInfo.nonLocalizedLabel = app[1];
            launcher.activityInfo.applicationInfo = info.applicationInfo;
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
            shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(app[0])
                    .setFirstTimeStamp(now - 3600_000).setLastTimeStamp(now).setLastTimeUsed(now - (i + 1) * 600_000).setTotalTimeInForeground(120_000).build());
        }

        // the host app's part
        SharedPreferences prefs = context.getSharedPreferences("host", Context.MODE_PRIVATE);
        AppScanner scanner = AppScanner.getInstance(context, prefs);
        scanner.setApiBaseUrl(System.getProperty("api.url"));

        List<String> names = new ArrayList<>();
        for (ResolveInfo app : scanner.getInstalledApps()) {
            names.add(app.activityInfo.packageName);
        }
        System.out.println("Installed apps: " + names);

        ReportingAppCompare compare = new ReportingAppCompare();
        compare.applications = names.toArray(new String[0]);
        String[] malware = SecureDAPI.getSecureDService().compare(compare, SecureDAPI.sha256("example-host")).execute().body().malware;
        scanner.updateMalwareArray(malware);

        for (ResolveInfo app : scanner.getMalwareList()) {
            System.out.println("Malware: " + app.activityInfo.packageName);
        }
        System.out.println("Report: " + new GsonBuilder().setPrettyPrinting().create().toJson(scanner.getAllAppStats(context)));
    }
}
