/*
 * Runs the library's whole client flow as one Robolectric test with no assertions. It fakes three
 * recently used launcher apps and sets up the shared scanner over the host's preferences and the
 * reporting API address. It then sends the installed package names to the compare call and hands
 * the returned malware names back to the scanner. Last, it prints the matches and the full usage
 * report as indented JSON.
 */
package example;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ro.brarelio.secured_core.AppScanner;
import ro.brarelio.secured_core.TestApps;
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
        for (int i = 0; i < apps.length; i++) {
            TestApps.install(apps[i][0], apps[i][1], 0);
            // For i = 0, 1 and 2, the last use falls 10, 20 and 30 minutes ago (600000 ms steps),
            // each with 120000 ms in the foreground.
            TestApps.addUsage(UsageStatsManager.INTERVAL_DAILY, apps[i][0], System.currentTimeMillis() - (i + 1) * 600_000, 120_000);
        }

        // the host app's part
        SharedPreferences prefs = context.getSharedPreferences("host", Context.MODE_PRIVATE);
        // Per AppScannerTest, when a shared instance already exists this returns that instance and
        // ignores the preferences passed here.
        AppScanner scanner = AppScanner.getInstance(context, prefs);
        scanner.setApiBaseUrl(System.getProperty("api.url"));

        List<String> names = new ArrayList<>();
        for (ResolveInfo app : scanner.getInstalledApps()) {
            names.add(app.activityInfo.packageName);
        }
        System.out.println("Installed apps: " + names);

        ReportingAppCompare compare = new ReportingAppCompare();
        compare.applications = names.toArray(new String[0]);
        // execute() runs the request synchronously on the test thread.
        String[] malware = SecureDAPI.getSecureDService().compare(compare, SecureDAPI.sha256("example-host")).execute().body().malware;
        // Per AppScannerTest, only installed apps that are not on the safe list are kept, each
        // once.
        scanner.updateMalwareArray(malware);

        for (ResolveInfo app : scanner.getMalwareList()) {
            System.out.println("Malware: " + app.activityInfo.packageName);
        }
        System.out.println("Report: " + new GsonBuilder().setPrettyPrinting().create().toJson(scanner.getAllAppStats(context)));
    }
}
