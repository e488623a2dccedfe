/*
 * Checks how AppScanner reacts when usage statistics are present or absent. When none can be read,
 * it starts the ASDialog activity. ASDialog then shows an alert whose positive button opens the
 * system usage-access settings. Usage records are put in place through TestApps.addUsage before
 * the scanner queries them. Started activities are read back from Robolectric's shadow of either
 * the host activity or the application, whichever context the scanner was handed.
 */
package ro.brarelio.secured_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import ro.brarelio.secured_core.ui.ASDialog;

@RunWith(RobolectricTestRunner.class)
public class UsageAccessTest {

    private Application app;
    private AppScanner scanner;
    private Activity host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test gets a fresh scanner on the Robolectric application, with preferences named
        // host; the activity built below only serves as a context that records what the scanner
        // starts.
        scanner = new AppScanner(app, app.getSharedPreferences("host", Context.MODE_PRIVATE));
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void noUsageStatsStartsTheUsageAccessScreen() {
        scanner.checkForUsageAccess(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ASDialog.class.getName(), started.getComponent().getClassName());
        // The flags are compared whole, so any extra flag on the started intent fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, started.getFlags());
        assertFalse(scanner.checkForUsageAccessEx(host));

        TestApps.addUsage(UsageStatsManager.INTERVAL_MONTHLY, "com.alpha", System.currentTimeMillis(), 1000);
        scanner.checkForUsageAccess(host);
        // getNextStartedActivity removes the intent it returns, so null here means this second
        // check started nothing once a monthly record for com.alpha existed.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(scanner.checkForUsageAccessEx(host));
    }

    @Test
    public void usageAccessScreenExplainsAndOpensTheSettings() {
        ASDialog screen = Robolectric.buildActivity(ASDialog.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.usage_access_message), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An AlertDialog button click reaches its listener through a message on the main looper,
        // so the queue is idled before the started intent and the finishing state are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());

        ASDialog dismissed = Robolectric.buildActivity(ASDialog.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(dismissed).getNextStartedActivity());
        assertTrue(dismissed.isFinishing());
    }

    @Test
    public void usageStatisticsAreTheLastDaysAndNoneAsksForAccess() {
        long now = System.currentTimeMillis();
        TestApps.addUsage(UsageStatsManager.INTERVAL_DAILY, "com.alpha", now - 60_000, 1000);
        // 3 * 86400_000L is 259,200,000 ms, three days back, which the daily query must leave out;
        // the weekly record is left out because only INTERVAL_DAILY is asked for.
        TestApps.addUsage(UsageStatsManager.INTERVAL_DAILY, "com.old", now - 3 * 86400_000L, 1000);
        TestApps.addUsage(UsageStatsManager.INTERVAL_WEEKLY, "com.weekly", now - 60_000, 1000);

        List<UsageStats> stats = scanner.getUsageStatistics(UsageStatsManager.INTERVAL_DAILY, app);
        assertEquals(1, stats.size());
        assertEquals("com.alpha", stats.get(0).getPackageName());
        assertNull(shadowOf(app).getNextStartedActivity());

        // No yearly records exist, so the list is empty and the scanner starts ASDialog from the
        // application context it was given.
        assertTrue(scanner.getUsageStatistics(UsageStatsManager.INTERVAL_YEARLY, app).isEmpty());
        assertEquals(ASDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
