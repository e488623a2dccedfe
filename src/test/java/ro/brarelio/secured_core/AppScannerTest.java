/*
 * Exercises AppScanner under Robolectric: the shared-instance rules, settings kept in
 * SharedPreferences, launcher app listing, the safe and malware lists, package index lookups, the
 * line number, app type codes, icons and the device name. Each test gets a fresh scanner over the
 * "host" preferences file. Each test also installs the fake apps it needs through TestApps and
 * package manager shadows.
 */
package ro.brarelio.secured_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.brarelio.secured_core.models.AppModel;

@RunWith(RobolectricTestRunner.class)
public class AppScannerTest {

    private Application app;
    private SharedPreferences prefs;
    private AppScanner scanner;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("host", Context.MODE_PRIVATE);
        // Built with the constructor rather than getInstance; the first test shows that
        // constructing also replaces the shared instance.
        scanner = new AppScanner(app, prefs);
    }

    /**
     * Reduces results to package names, so assertions compare ordered lists of strings.
     */
    private static List<String> packages(List<ResolveInfo> apps) {
        List<String> names = new ArrayList<>();
        for (ResolveInfo app : apps) names.add(app.activityInfo.packageName);
        return names;
    }

    @Test
    public void sharedInstanceIsTheFirstOneMadeOrTheLastConstructed() throws Exception {
        // Clears the static instance, so the argument-free getInstance has none to return and
        // throws. Without this, an instance left by an earlier test would be returned.
        ReflectionHelpers.setStaticField(AppScanner.class, "mInstance", null);
        assertThrows(Exception.class, AppScanner::getInstance);

        AppScanner first = AppScanner.getInstance(app, prefs);
        assertSame(first, AppScanner.getInstance());
        // Once an instance exists, getInstance with a context hands back the first one unchanged,
        // even when given null preferences.
        assertSame(first, AppScanner.getInstance(app, null));

        AppScanner constructed = new AppScanner(app);
        assertSame(constructed, AppScanner.getInstance(app));
        constructed.setPrefMgr(prefs);
        constructed.setPhoneNo("40700000000");
        // The number set through the new scanner is read back through the first one, because both
        // end up on the same preferences.
        assertEquals("40700000000", first.getPhoneNo());
    }

    @Test
    public void storedSettingsHaveDefaultsAndKeepWhatIsSet() {
        // With nothing stored, the timestamp reads 0 and both strings read empty, not null.
        assertEquals(0L, scanner.getLastScanTS());
        assertEquals("", scanner.getPhoneNo());
        assertEquals("", scanner.getAppPIN());

        scanner.setLastScanTS(1234L);
        scanner.setPhoneNo("40711111111");
        scanner.setAppPIN("0042");

        // A second scanner over the same preferences reads the values back, so they live in the
        // preferences, not in the instance.
        AppScanner later = new AppScanner(app, prefs);
        assertEquals(1234L, later.getLastScanTS());
        assertEquals("40711111111", later.getPhoneNo());
        assertEquals("0042", later.getAppPIN());
    }

    @Test
    public void installedAppsAreOneEachSortedAndSystemAppsOnlyWhenAsked() {
        ResolveInfo beta = TestApps.install("com.beta", "Beta", 0);
        // A second launcher activity for com.beta checks that one package still yields one entry.
        TestApps.addLauncherActivity("com.beta", "Beta second", beta.activityInfo.applicationInfo);
        TestApps.install("com.alpha", "Alpha", 0);
        TestApps.install("com.sys", "Sys", ApplicationInfo.FLAG_SYSTEM);
        // The host's own package also gets a launcher activity, to check that it is left out.
        TestApps.addLauncherActivity(app.getPackageName(), "Self", app.getApplicationInfo());

        // With false, the system app is dropped, and the results come in alphabetical order.
        assertEquals(Arrays.asList("com.alpha", "com.beta"), packages(scanner.getInstalledApps(false)));
        assertEquals(Arrays.asList("com.alpha", "com.beta", "com.sys"), packages(scanner.getInstalledApps()));
    }

    @Test
    public void safeAppsLeaveOutHeaderRowsAndResolveAgainstInstalledApps() {
        ResolveInfo alpha = TestApps.install("com.alpha", "Alpha", 0);
        ResolveInfo gone = TestApps.install("com.gone", "Gone", 0);
        // The package stays installed but no longer resolves as a launcher app.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), "com.gone");

        // The header row carries a null app and is skipped; com.gone is dropped because it is no
        // longer listed among the launcher apps.
        scanner.updateSafeAppList(Arrays.asList(new AppModel(null, true), new AppModel(alpha, false), new AppModel(gone, false)));
        assertEquals(Arrays.asList("com.alpha"), packages(scanner.getSafeApps()));

        // A null list empties the safe apps rather than throwing.
        scanner.updateSafeAppList(null);
        assertTrue(scanner.getSafeApps().isEmpty());
    }

    @Test
    public void malwareListHoldsEachInstalledUnsafeAppOnce() {
        ResolveInfo bad = TestApps.install("com.bad.app", "Bad", 0);
        ResolveInfo safe = TestApps.install("com.safe.app", "Safe", 0);
        scanner.updateSafeAppList(Arrays.asList(new AppModel(safe, false)));

        // Of these five names only com.bad.app survives. The upper-case copy adds nothing, both
        // spellings of the safe app are excluded, and com.not.installed has no installed match.
        scanner.updateMalwareArray(new String[]{"com.bad.app", "COM.BAD.APP", "com.safe.app", "Com.Safe.App", "com.not.installed"});
        assertEquals(Arrays.asList("com.bad.app"), packages(scanner.getMalwareList()));

        // The ResolveInfo form applies the same safe-list filter.
        scanner.updateMalwareList(Arrays.asList(bad, safe));
        assertEquals(Arrays.asList("com.bad.app"), packages(scanner.getMalwareList()));
        scanner.updateMalwareList(null);
        assertTrue(scanner.getMalwareList().isEmpty());
    }

    @Test
    public void packageLookupsGiveTheFirstIndexOrMinusOne() {
        ResolveInfo a = TestApps.install("com.a", "A", 0);
        ResolveInfo b = TestApps.install("com.b", "B", 0);
        // com.b appears twice in each list, so a match must report the first index, 1.
        List<ResolveInfo> resolved = Arrays.asList(a, b, b);
        List<AppModel> rows = Arrays.asList(new AppModel(a, false), new AppModel(b, false), new AppModel(b, false));
        ArrayList<String> names = new ArrayList<>(Arrays.asList("com.a", "com.b", "com.b"));

        assertEquals(1, AppScanner.searchForPackageInRList("com.b", resolved));
        assertEquals(1, AppScanner.searchForPackageInList("com.b", rows));
        assertEquals(1, AppScanner.searchForPackageInSList("com.b", names));
        assertEquals(-1, AppScanner.searchForPackageInRList("com.c", resolved));
        // An empty name, a null name and a null list each give -1 rather than throwing.
        assertEquals(-1, AppScanner.searchForPackageInList("", rows));
        assertEquals(-1, AppScanner.searchForPackageInSList(null, names));
        assertEquals(-1, AppScanner.searchForPackageInRList("com.a", null));
    }

    @Test
    public void lineNumberNeedsThePermissionAndLosesItsPlus() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("+40722333444");
        // Without READ_PHONE_STATE the line number reads as empty.
        assertEquals("", scanner.getIMSI());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once the permission is granted, the leading plus sign is removed.
        assertEquals("40722333444", scanner.getIMSI());
        shadowOf(telephony).setLine1Number("??????");
        // A line made only of question marks gives empty, and so does a null line.
        assertEquals("", scanner.getIMSI());
        shadowOf(telephony).setLine1Number(null);
        assertEquals("", scanner.getIMSI());
    }

    @Test
    public void appTypeTellsSystemFromNormalAndSelf() {
        ResolveInfo normal = TestApps.install("com.normal", "Normal", 0);
        ResolveInfo system = TestApps.install("com.sys", "Sys", ApplicationInfo.FLAG_SYSTEM);

        assertFalse(scanner.isSystemPackage(normal));
        assertTrue(scanner.isSystemPackage(system));
        assertTrue(scanner.isSelfAppPackage(app.getPackageName()));
        // Null maps to 0 and UNKNOWN, a normal app to 10 and NORMAL, and an app with FLAG_SYSTEM
        // to 20 and SYSTEM.
        assertEquals(0, scanner.getAppTypeEx(null));
        assertEquals(10, scanner.getAppTypeEx(normal));
        assertEquals(20, scanner.getAppTypeEx(system));
        assertEquals("UNKNOWN", scanner.getAppType(null));
        assertEquals("NORMAL", scanner.getAppType(normal));
        assertEquals("SYSTEM", scanner.getAppType(system));
    }

    @Test
    public void unknownPackageGetsThePlaceholderIcon() {
        TestApps.install("com.alpha", "Alpha", 0);
        Drawable icon = new ColorDrawable(Color.BLUE);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.alpha", icon);

        // An unknown package gets a drawable created from R.drawable.ic_qmarq; a known one gets
        // exactly the icon the package manager holds.
        assertEquals(R.drawable.ic_qmarq, shadowOf(scanner.getAppIconByPackageName("no.such.app")).getCreatedFromResId());
        assertSame(icon, scanner.getAppIconByPackageName("com.alpha"));
    }

    @Test
    public void deviceNameDoesNotRepeatTheBrand() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G991B");
        // The lower-case manufacturer is capitalized and placed before the model.
        assertEquals("Samsung SM-G991B", AppScanner.getDeviceName());
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Google pixel 8");
        // A model that already starts with the manufacturer is not prefixed again, and its words
        // are capitalized.
        assertEquals("Google Pixel 8", AppScanner.getDeviceName());

        // The first letter of each word is raised even after a leading digit; null comes back as
        // null.
        assertEquals("1St Gen", AppScanner.capitalize("1st gen"));
        assertEquals(null, AppScanner.capitalize(null));
    }
}
