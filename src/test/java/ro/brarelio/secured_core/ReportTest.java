/*
 * Tests the report side of AppScanner: per-app network totals, granted and requested permissions
 * and the objects that report them, the full usage report, its path below API 21, and the
 * single-app report for a chosen period. Every test starts with com.alpha installed as a normal
 * launcher app that requests CAMERA and INTERNET. Network figures come from a fake binder service
 * that publishNetworkStats registers, and usage records come from TestApps.addUsage.
 */
package ro.brarelio.secured_core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.Build;
import android.text.Html;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import ro.brarelio.secured_core.models.AppModel;
import ro.brarelio.secured_core.models.ReportingAppPermission;
import ro.brarelio.secured_core.models.ReportingAppPermissions;
import ro.brarelio.secured_core.models.ReportingAppStats;
import ro.brarelio.secured_core.models.ReportingAppStatsEx;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private static final String CAMERA = "android.permission.CAMERA";
    private static final String INTERNET = "android.permission.INTERNET";

    private Application app;
    private AppScanner scanner;
    private ResolveInfo alpha;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        scanner = new AppScanner(app, app.getSharedPreferences("host", Context.MODE_PRIVATE));
        // The flags mark CAMERA as granted and leave INTERNET requested but not granted.
        alpha = TestApps.install("com.alpha", "Alpha", 0, new String[]{CAMERA, INTERNET},
                new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED, 0});
    }

    /**
     * Publishes a network stats service whose history gives the uid of com.alpha 100 bytes received
     * and 20 sent over mobile, and 3000 and 700 over Wi-Fi.
     */
    private void publishNetworkStats() {
        int uid = alpha.activityInfo.applicationInfo.uid;
        // The session answers per-uid history queries: com.alpha's uid gets two entries, and any
        // other uid gets an empty history.
        INetworkStatsSession session = new INetworkStatsSession.Default() {
            @Override
            public NetworkStatsHistory getHistoryIntervalForUid(NetworkTemplate template, int forUid, int set, int tag, int fields, long start, long end) {
                // The template's match rule picks either the Wi-Fi or the mobile figures, so one
                // session serves both kinds of query.
                boolean wifi = template.getMatchRule() == NetworkTemplate.MATCH_WIFI;
                // One-hour buckets, with room for two entries.
                NetworkStatsHistory.Builder history = new NetworkStatsHistory.Builder(3600_000, 2);
                if (forUid == uid) {
                    // The first hour holds 60 received and 20 sent bytes on mobile, or 1000 and
                    // 500 on Wi-Fi. The second hour adds 40 and 0, or 2000 and 200.
                    history.addEntry(new NetworkStatsHistory.Entry(0, 0, wifi ? 1000 : 60, 1, wifi ? 500 : 20, 1, 0));
                    history.addEntry(new NetworkStatsHistory.Entry(3600_000, 0, wifi ? 2000 : 40, 1, wifi ? 200 : 0, 1, 0));
                }
                return history.build();
            }
        };
        // Every session opening gets the same session object, so each query in a test sees the
        // same history.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, new INetworkStatsService.Default() {
            @Override
            public INetworkStatsSession openSessionForUsageStats(int flags, String callingPackage) {
                return session;
            }
        });
    }

    @Test
    public void networkUseOfAnAppIsSplitIntoMobileAndWifi() {
        publishNetworkStats();
        ReportingAppStats stat = new ReportingAppStats();
        stat.packageName = "com.alpha";

        scanner.getNetworkUsageStatistics(stat);
        // Received and sent bytes are added per network: 100 + 20 = 120 on mobile and 3000 + 700 =
        // 3700 on Wi-Fi.
        assertEquals(120, stat.aggregate.mobileDataConsumed);
        assertEquals(3700, stat.aggregate.wifiDataConsumed);

        stat.packageName = "com.not.installed";
        scanner.getNetworkUsageStatistics(stat);
        // The reused stat no longer holds 120: a package that is not installed reports 0 mobile
        // use rather than throwing.
        assertEquals(0, stat.aggregate.mobileDataConsumed);
    }

    @Test
    public void permissionsAreGrantedOrRequestedAndJoinedAsShortNames() {
        assertArrayEquals(new String[]{CAMERA}, scanner.getAppPermissions("com.alpha"));
        // Granted gives only CAMERA; requested gives both, in the order they were installed.
        assertArrayEquals(new String[]{CAMERA, INTERNET}, scanner.getAppPermissionsRequested("com.alpha"));
        assertEquals(0, scanner.getAppPermissions("no.such.app").length);
        assertEquals(0, scanner.getAppPermissionsRequested("no.such.app").length);

        ReportingAppPermission permission = new ReportingAppPermission();
        // Before anything is added, both the populated granted field and the granted string are
        // null.
        assertNull(permission.populate().granted);
        assertNull(permission.getGrantedString());
        permission.addGranted(scanner.getAppPermissions("com.alpha"));
        permission.addRequested(scanner.getAppPermissionsRequested("com.alpha"));
        // The android.permission. prefix is dropped, leaving CAMERA.
        assertEquals("CAMERA", permission.getGrantedString());
        assertEquals("CAMERA", permission.populate().granted);
        // Requested names are joined with a comma and no space.
        assertEquals("CAMERA,INTERNET", permission.populate().requested);

        ReportingAppPermissions body = new ReportingAppPermissions("com.alpha");
        body.addPermission(CAMERA);
        body.addPermission(INTERNET);
        assertArrayEquals(new String[]{CAMERA, INTERNET}, body.permissions);
    }

    @Test
    public void fullReportHasOneEntryAPackageFromTheLastDaysUsage() {
        publishNetworkStats();
        long now = System.currentTimeMillis();
        TestApps.addUsage(UsageStatsManager.INTERVAL_DAILY, "com.alpha", now - 7200_000, 1000);
        TestApps.addUsage(UsageStatsManager.INTERVAL_DAILY, "com.alpha", now - 60_000, 5000);
        // com.alpha has two daily records, from two hours and one minute ago. com.removed has one
        // record but is not installed.
        TestApps.addUsage(UsageStatsManager.INTERVAL_DAILY, "com.removed", now - 120_000, 300);
        scanner.setPhoneNo("40722333444");
        // Putting com.alpha on the safe list is what makes its isKeepMarked true.
        scanner.updateSafeAppList(Arrays.asList(new AppModel(alpha, false)));

        JsonObject report = new Gson().toJsonTree(scanner.getAllAppStats(app)).getAsJsonObject();
        assertEquals("40722333444", report.get("userId").getAsString());
        assertEquals(AppScanner.getDeviceName(), report.get("deviceInfo").getAsString());
        JsonArray apps = report.getAsJsonArray("applications");
        // com.alpha's two records make one entry, plus one entry for com.removed.
        assertEquals(2, apps.size());

        JsonObject first = apps.get(0).getAsJsonObject();
        assertEquals("com.alpha", first.get("packageName").getAsString());
        assertEquals("Alpha", first.get("name").getAsString());
        assertEquals("1.0", first.get("version").getAsString());
        assertEquals("NORMAL", first.get("type").getAsString());
        assertTrue(first.get("isKeepMarked").getAsBoolean());
        // Both lastAccessTime and the foreground time of 5000 come from the later record; the
        // earlier 1000 is not added in.
        assertEquals(now - 60_000, first.get("lastAccessTime").getAsLong());
        // In the JSON, granted is an array of full permission names rather than the short joined
        // string.
        assertEquals("[\"android.permission.CAMERA\"]", first.getAsJsonObject("permissions").get("granted").toString());
        JsonObject aggregate = first.getAsJsonObject("aggregate");
        assertEquals(5000, aggregate.get("foregroundCpuTime").getAsLong());
        assertEquals(120, aggregate.get("mobileDataConsumed").getAsLong());
        assertEquals(3700, aggregate.get("wifiDataConsumed").getAsLong());
        // The period spans one day, with one second of tolerance.
        assertEquals(86400_000L, aggregate.get("periodEnd").getAsLong() - aggregate.get("periodStart").getAsLong(), 1000);

        JsonObject removed = apps.get(1).getAsJsonObject();
        assertEquals("unknown", removed.get("version").getAsString());
        // Gson leaves null fields out, so the missing name shows that the uninstalled package got
        // none; its version falls back to "unknown".
        assertFalse(removed.has("name"));
        assertFalse(removed.get("isKeepMarked").getAsBoolean());
    }

    @Test
    public void belowApi21TheReportListsLauncherAppsWithoutUsage() {
        TestApps.install("com.beta", "Beta", 0);
        // Forcing SDK_INT to 19 sends the scanner down its path for platforms older than API 21.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);

        ReportingAppStats[] apps = scanner.getAllAppStats(app).applications;
        assertEquals(2, apps.length);
        assertEquals("Alpha", apps[0].name);
        // -1 marks figures that this path does not fill, both for last access and for foreground
        // time.
        assertEquals(-1, apps[0].lastAccessTime);
        assertEquals(-1, apps[1].aggregate.foregroundCpuTime);
        assertEquals("CAMERA", apps[0].permissions.getGrantedString());

        ReportingAppStatsEx one = scanner.getAllAppStats(app, alpha, 0);
        assertEquals("com.alpha", one.packageName);
        assertEquals(-1, one.firstTimeStamp);
    }

    @Test
    public void oneAppsStatsComeFromTheChosenPeriodWithYearlyAsFallback() {
        long now = System.currentTimeMillis();
        TestApps.addUsage(UsageStatsManager.INTERVAL_WEEKLY, "com.alpha", now - 60_000, 4000);
        // Only weekly and yearly records exist, with different foreground times, so the result
        // shows which interval was read.
        TestApps.addUsage(UsageStatsManager.INTERVAL_YEARLY, "com.alpha", now - 60_000, 9000);
        // The label is styled text, yet the name still comes out as plain Alpha.
        alpha.nonLocalizedLabel = Html.fromHtml("<b>Alpha</b>", Html.FROM_HTML_MODE_LEGACY);

        // Period 1 selects the weekly record, 4000 ms, not the yearly 9000.
        ReportingAppStatsEx weekly = scanner.getAllAppStats(app, alpha, 1);
        assertEquals("Alpha", weekly.name);
        assertEquals("NORMAL", weekly.type);
        assertEquals(4000, weekly.aggregate.foregroundCpuTime);
        assertEquals(now - 60_000 - 3600_000, weekly.firstTimeStamp);
        assertEquals("CAMERA", weekly.permissions.getGrantedString());

        // Period 7 is outside 0 to 3, and the yearly record's 9000 comes back.
        assertEquals(9000, scanner.getAllAppStats(app, alpha, 7).aggregate.foregroundCpuTime);
        // An installed app with no usage record gives null.
        assertNull(scanner.getAllAppStats(app, TestApps.install("com.beta", "Beta", 0), 1));
    }
}
