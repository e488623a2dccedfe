/*
 * Scans the launcher-visible installed apps, keeps a user-chosen "safe" list and a stored
 * "malware" list as Gson JSON string arrays in the SharedPreferences handed in by the host app,
 * and builds per-app usage reports. One shared instance lives in a static field that every
 * constructor overwrites; the getInstance overloads that take arguments create one only when none
 * exists, and the no-argument overload throws until some instance has been built. Any method that
 * reads or writes preferences needs mPrefMgr, set through a constructor or setPrefMgr, before it
 * is called. Reports combine UsageStatsManager rows (API 21 and up), PackageManager labels,
 * versions and permissions, and per-UID byte counts from NetworkStatsHelper (API 23 and up) or
 * TrafficStatsHelper into ReportingAppStats objects. An empty usage query is treated as missing
 * usage access and opens the ASDialog activity.
 */
package ro.brarelio.secured_core;

import android.Manifest;
import android.app.Activity;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ro.brarelio.secured_core.models.AppModel;
import ro.brarelio.secured_core.models.AppStats;
import ro.brarelio.secured_core.models.ReportingAppAggregate;
import ro.brarelio.secured_core.models.ReportingAppPermission;
import ro.brarelio.secured_core.models.ReportingAppStats;
import ro.brarelio.secured_core.models.ReportingAppStatsEx;
import ro.brarelio.secured_core.models.ReportingAppSummary;
import ro.brarelio.secured_core.ui.ASDialog;
import ro.brarelio.secured_core.utils.NetworkStatsHelper;
import ro.brarelio.secured_core.utils.PackageManagerHelper;
import ro.brarelio.secured_core.utils.TrafficStatsHelper;

public class AppScanner {

    private static final String TAG = "AppScannerLib";

    //Key used to save/retrieve latest timestamp of scanning
    private static final String SCAN_LAST_TS = "SoedaOEssA";
    //Key used to save/retrieve the phone number of reporting client
    private static final String CLIENT_PHONE_NO = "JeUYeYeajSHue_I";
    //Key used to save/retrieve the app PIN
    private static final String CLIENT_RECEIVED_PIN = "diaiIEIHIHE-EIDnP";
    //Key used to save/retrieve malware list
    private static final String MALWARE_APP_LIST_KEY = "AkISkeISjmQ";
    //Key used to save/retrieve safe app list
    private static final String SAFE_APP_LIST_KEY = "SMkejaioIE";
    //Contex, asigned on project init
    private Context mContext;
    //prefs passed to scanner lib from apps
    private SharedPreferences mPrefMgr;
    //debug mode flag
    private static boolean DEBUG_ON = false;
    // Base url for api
    private static String API_BASE_URL = "https://reporting.example/api/v1/";

    /**
     * DEBUG_ON is static, so a debug flag passed to any constructor changes what this returns for
     * the whole process.
     */
    public static boolean isDebugOn() { return DEBUG_ON;
    }

    public static String getApiBaseUrl() { return API_BASE_URL; }

    /**
     * Writes the static field, so the new URL is what getApiBaseUrl returns to every caller, not
     * only to this instance.
     */
    public void setApiBaseUrl(String value) { this.API_BASE_URL = value; }

    /**
     * Holds the most recently constructed scanner; each constructor replaces it, even when the
     * getInstance overloads already hold one.
     */
    private static AppScanner mInstance;

    /**
     * Leaves mPrefMgr null and DEBUG_ON unchanged, so setPrefMgr must run before any list, PIN,
     * phone or timestamp method.
     */
    public AppScanner(Context context) {
        this.mContext = context;
        mInstance = this;
    }

    /**
     * Must be called before the preference-backed methods when the scanner was built without
     * SharedPreferences; all stored keys go to this object.
     */
    public void setPrefMgr(SharedPreferences prefMgr) {
        this.mPrefMgr = prefMgr;
    }

    public AppScanner(Context context, SharedPreferences prefMgr) {
        this.mContext = context;
        this.mPrefMgr = prefMgr;
        mInstance = this;
    }

    /**
     * Sets the process-wide debug flag but no preferences; setPrefMgr is still needed before
     * preference access.
     */
    public AppScanner(Context context, boolean debug) {
        this.mContext = context;
        DEBUG_ON = debug;
        mInstance = this;
    }

    public AppScanner(Context context, SharedPreferences prefMgr, boolean debug) {
        this.mContext = context;
        this.mPrefMgr = prefMgr;
        DEBUG_ON = debug;
        mInstance = this;
    }

    /**
     * Throws a checked Exception rather than returning null when no scanner has been constructed
     * yet.
     */
    public static AppScanner getInstance() throws Exception {

        if(mInstance == null) {
            throw new Exception("Init AppScanner with context first!");
        }

        return mInstance;
    }

    /**
     * When an instance already exists the context argument is ignored and the existing scanner,
     * with its original context, is returned.
     */
    public static AppScanner getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new AppScanner(context);
        }

        return mInstance;
    }

    public static AppScanner getInstance(Context context, SharedPreferences prefMgr) {
        if(mInstance == null) {
            mInstance = new AppScanner(context, prefMgr);
        }

        return mInstance;
    }

    /**
     * Prefs and debug are used only on first creation; later calls get the first scanner with
     * whatever preferences and debug flag it was given.
     */
    public static AppScanner getInstance(Context context, SharedPreferences prefMgr, boolean debug) {
        if(mInstance == null) {
            mInstance = new AppScanner(context, prefMgr, debug);
        }

        return mInstance;
    }

    /**
     * Saves the package names of all non-header entries as a JSON string array under the safe-list
     * key; a null or empty list stores an empty string, which getSafeApps reads back as no safe
     * apps.
     */
    public void updateSafeAppList(List<AppModel> apps) {
        if (apps != null && apps.size()>=1) {
            // The array length drops by one only when the first entry is a header, e.g. [header,
            // A, B] gives length 2 and k fills indices 0 and 1.
            String[] result = new String[apps.size() - (apps.get(0).isHeader()?1:0)];
            int k = 0;
            for (int i = 0; i < apps.size(); i++) {
                if(!apps.get(i).isHeader()) {
                    result[k] = apps.get(i).getAppInfo().activityInfo.packageName;
                    Log.d("SCANNERLIB", apps.get(i).getAppInfo().activityInfo.packageName + " / " + apps.get(i).getAppInfo().activityInfo.applicationInfo.className + " = " + apps.get(i).toString());
                    k = k + 1;
                }
            }
            String json = new Gson().toJson(result);
            mPrefMgr.edit().putString(SAFE_APP_LIST_KEY, json).apply();
        } else {
            mPrefMgr.edit().putString(SAFE_APP_LIST_KEY, "").apply();
        }

    }

    /**
     * Linear scan that returns the index of the first AppModel whose package name matches exactly,
     * or -1 for a null list, a null or empty name, or no match.
     */
    public static int searchForPackageInList(String package_name, List<AppModel> apps) {

        int result = -1;

        if (apps != null && package_name != null && !TextUtils.isEmpty(package_name)) {
            for (int i = 0; i < apps.size(); i++) {
                if(apps.get(i).getAppInfo().activityInfo.packageName.equals(package_name)) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Same exact-match scan over ResolveInfo; getInstalledApps runs it once per candidate for
     * de-duplication, so that filtering grows with the square of the app count.
     */
    public static int searchForPackageInRList(String package_name, List<ResolveInfo> apps) {

        int result = -1;

        if (apps != null && package_name != null && !TextUtils.isEmpty(package_name)) {
            for (int i = 0; i < apps.size(); i++) {
                if(apps.get(i).activityInfo.packageName.equals(package_name)) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Case-sensitive equals, unlike the equalsIgnoreCase matches in getMalwareList and
     * getSafeApps.
     */
    public static int searchForPackageInSList(String package_name, ArrayList<String> apps) {

        int result = -1;

        if (apps != null && package_name != null && !TextUtils.isEmpty(package_name)) {
            for (int i = 0; i < apps.size(); i++) {
                if(apps.get(i).equals(package_name)) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Stores the timestamp as a long under the scan-timestamp key; getLastScanTS reads the same
     * key back.
     */
    public void setLastScanTS(long value) {
        mPrefMgr.edit().putLong(SCAN_LAST_TS, value).apply();
    }

    /**
     * Returns 0 when no scan time has been saved.
     */
    public long getLastScanTS() {
        //Timestamp in milisec form
        return mPrefMgr.getLong(SCAN_LAST_TS, 0L);
    }

    /**
     * Asks PackageManager for MAIN/LAUNCHER activities and returns one ResolveInfo per package,
     * sorted by display label. With getSysPackages false, system apps and this app are dropped;
     * with true, only this app is dropped. The intent flags set here do not change which
     * activities the query matches.
     */
    public List<ResolveInfo> getInstalledApps(boolean getSysPackages) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        List<ResolveInfo> apps = mContext.getPackageManager().queryIntentActivities(mainIntent, 0);
        List<ResolveInfo> tempList = new ArrayList<>();

        //The query may return several activities per package, only the first one is kept
        for (ResolveInfo resInfo : apps) {
            ActivityInfo activity = resInfo.activityInfo;

            // This app's own package enters this branch whether or not it is a system app, so it
            // is excluded in both modes.
            if(isSystemPackage(resInfo) || isSelfAppPackage(activity.applicationInfo.packageName)) {
                if(getSysPackages) {
                    if(!isSelfAppPackage(activity.applicationInfo.packageName)) {
                        // Keeps only the first activity seen per package, e.g. an app with two
                        // launcher icons appears once.
                        if(searchForPackageInRList(activity.applicationInfo.packageName,tempList) == -1) {
                            tempList.add(resInfo);
                        }
                    }
                } else {
                    //avoid adding system / self packages to whole list
                }
            } else {
                if(searchForPackageInRList(activity.applicationInfo.packageName,tempList) == -1) {
                    tempList.add(resInfo);
                }
            }



        }

        // DisplayNameComparator loads each label through PackageManager, so the sort cost grows
        // with the number of kept apps.
        Collections.sort(tempList, new ResolveInfo.DisplayNameComparator(mContext.getPackageManager()));

        return tempList;
    }

    /**
     * Includes system apps; getMalwareList, getSafeApps and the report builders all rely on this
     * full list.
     */
    public List<ResolveInfo> getInstalledApps() {
        return getInstalledApps(true);
    }

    /**
     * Returns getLine1Number with cleanup: empty without READ_PHONE_STATE, null becomes empty, a
     * value starting with "??" becomes empty, and every '+' is removed when it starts with one,
     * e.g. "+123" gives "123".
     */
    public String getIMSI() {
        String lineNumber = "";
        // Checking the permission first returns early instead of calling TelephonyManager without
        // it.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return lineNumber;
        }

        try {
            TelephonyManager telephonyManager = ((TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE));
            lineNumber = telephonyManager.getLine1Number();
            lineNumber = (lineNumber != null ? lineNumber : "");
            if(lineNumber.startsWith("??")) lineNumber = "";
            if (lineNumber.startsWith("+")) lineNumber = lineNumber.replace("+","");
        } catch (Exception ex) {
            // Any failure leaves lineNumber at its last assigned value instead of propagating the error.
            Log.e(TAG, ex.getMessage());
        }

        return lineNumber;
    }

    /**
     * Stored as given with no format check; getAllAppStats reads it back as the report userId.
     */
    public void setPhoneNo(String value) { mPrefMgr.edit().putString(CLIENT_PHONE_NO, value).apply(); }

    /**
     * Returns an empty string when no phone number has been saved.
     */
    public String getPhoneNo() { return mPrefMgr.getString(CLIENT_PHONE_NO, "");
    }

    public void setAppPIN(String pinCode) { mPrefMgr.edit().putString(CLIENT_RECEIVED_PIN, pinCode).apply(); }

    /**
     * Returns an empty string when no PIN has been saved.
     */
    public String getAppPIN() { return mPrefMgr.getString(CLIENT_RECEIVED_PIN, "");
    }

    /**
     * NEW_TASK lets a non-Activity context start the dialog; EXCLUDE_FROM_RECENTS keeps it out of
     * the recent-tasks list.
     */
    private void showDialogUsageAccess(Context context) {
        Intent startDialog = new Intent(context, ASDialog.class);
        startDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(startDialog);
    }

    //If a user has not allowed to show the usage Stats just ask!
    public void checkForUsageAccess(Activity activity) {
        // Queries the last year of usage at interval APP_QUERY_INTERVALS[2] and opens the dialog
        // on an empty result. The service comes from mContext while the dialog starts from the
        // given activity; nothing happens below API 21 or when the interval lookup gives null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppConstants.StatsUsageInterval selectedInterval = AppConstants.StatsUsageInterval.getValue(AppConstants.APP_QUERY_INTERVALS[2]);
                UsageStatsManager statsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
                if (selectedInterval != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.YEAR, -1);
                    List<UsageStats> stats = statsManager.queryUsageStats(selectedInterval.getInterval(), cal.getTimeInMillis(), System.currentTimeMillis());
                    if (stats.size() == 0) {
                        Log.i(TAG,"The user may not allow the access to apps usage. ");
                        showDialogUsageAccess(activity);
                    }
                } else {
                    return;
                }

            }
        }

    //Return TRUE if we have access to Usage Stats
    public boolean checkForUsageAccessEx(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppConstants.StatsUsageInterval selectedInterval = AppConstants.StatsUsageInterval.getValue(AppConstants.APP_QUERY_INTERVALS[2]);
            UsageStatsManager statsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
            if (selectedInterval != null) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.YEAR, -1);
                List<UsageStats> stats = statsManager.queryUsageStats(selectedInterval.getInterval(), cal.getTimeInMillis(), System.currentTimeMillis());
                if (stats.size() == 0) {
                    Log.i(TAG,"The user may not allow the access to apps usage. ");
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }

        }
        return false;
    }

    /**
     * Replaces the stored malware list with the package names of the given entries; a null list is
     * stored as an empty JSON array.
     */
    public void updateMalwareList(List<ResolveInfo> mal_apps) {
        if(mal_apps == null) mal_apps = new ArrayList<>();
        String[] result = new String[mal_apps.size()];
        int k = 0;
        for (int i=0; i < mal_apps.size(); i++) {
            result[k] = mal_apps.get(i).activityInfo.packageName;
            k=k+1;
        }
        String json = new Gson().toJson(result);
        mPrefMgr.edit().putString(MALWARE_APP_LIST_KEY, json).apply();
    }

    /**
     * Writes the same key as updateMalwareList, so whichever of the two runs last decides the
     * stored list.
     */
    public void updateMalwareArray(String[] mal_apps) {
        if(mal_apps == null) mal_apps = new String[0];
        String json = new Gson().toJson(mal_apps);
        mPrefMgr.edit().putString(MALWARE_APP_LIST_KEY, json).apply();
    }

    /**
     * Returns installed apps, system ones included, whose package matches a stored malware name
     * ignoring case, minus any app on the safe list, without duplicates, in getInstalledApps'
     * label order. getSafeApps runs its own getInstalledApps query, so this performs two package
     * scans.
     */
    public List<ResolveInfo> getMalwareList() {

        String json = mPrefMgr.getString(MALWARE_APP_LIST_KEY, "");
        Gson gson = new Gson();
        String[] array = null;

        try {
            // A JSON parse failure is logged and leaves array null, which yields an empty result
            // rather than an exception.
            array = gson.fromJson(json, String[].class);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }

        List<ResolveInfo> malApps = new ArrayList<>();
        List<ResolveInfo> safeApps = getSafeApps();
        ArrayList<String> displayedApps = new ArrayList<>();

        // array is also null when the key is missing or holds an empty string.
        if(array != null) {
            for (ResolveInfo ap : getInstalledApps()) {
                for (String storedName : array){
                    // displayedApps stops one app from being added twice when the stored array
                    // holds its name twice, e.g. in two letter cases.
                    if(ap.activityInfo.packageName.equalsIgnoreCase(storedName) &&
                            searchForPackageInRList(ap.activityInfo.packageName,safeApps) == -1 &&
                            searchForPackageInSList(ap.activityInfo.packageName,displayedApps) == -1) {
                        malApps.add(ap);
                        displayedApps.add(ap.activityInfo.packageName);
                    }
                }
            }
        }
        return malApps;
    }

    /**
     * Turns stored safe-list names back into installed ResolveInfo entries by case-insensitive
     * match. There is no duplicate check here, so a name stored twice adds the same app twice.
     */
    public List<ResolveInfo> getSafeApps() {

        String json = mPrefMgr.getString(SAFE_APP_LIST_KEY, "");
        Gson gson = new Gson();
        String[] array = null;

        try {
            array = gson.fromJson(json, String[].class);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }

        List<ResolveInfo> safeApps = new ArrayList<>();

        if(array != null) {
            for (ResolveInfo ap : getInstalledApps()) {
                for (String storedName : array){
                    if(ap.activityInfo.packageName.equalsIgnoreCase(storedName)) {
                        safeApps.add(ap);
                    }
                }
            }
        }
        return safeApps;
    }

    /**
     * Tests the FLAG_SYSTEM bit of the owning application's flags.
     */
    public boolean isSystemPackage(ResolveInfo ri) {
        return ((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Compares against this app's own package name from mContext.
     */
    public boolean isSelfAppPackage(String package_name) {
        return mContext.getPackageName().equals(package_name);
    }

    /**
     * Falls back to the bundled ic_qmarq drawable when the package is not installed.
     */
    public Drawable getAppIconByPackageName(String package_name) {
        Drawable appIcon;
        try {
            appIcon = mContext.getPackageManager().getApplicationIcon(package_name);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appIcon = ContextCompat.getDrawable(mContext, R.drawable.ic_qmarq);
        }

        return appIcon;
    }

    /**
     * Orders rows by last-used time, newest first; Long.compare avoids the overflow that
     * subtracting two long values could cause.
     */
    public static class LastTimeLaunchedComparatorDesc implements Comparator<UsageStats> {

        @Override
        public int compare(UsageStats left, UsageStats right) {
            return Long.compare(right.getLastTimeUsed(), left.getLastTimeUsed());
        }
    }

    //Get app usage statistics
    public List<UsageStats> getUsageStatistics(int intervalType, final Context context) {
        // Below API 21 this returns null, and callers check for null before using the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Get the app statistics since one day ago.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1);
            UsageStatsManager usageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
            // intervalType is passed straight to queryUsageStats as its interval constant; only
            // the start time is fixed here.
            List<UsageStats> statsList = usageStatsManager.queryUsageStats(intervalType, cal .getTimeInMillis(), System.currentTimeMillis());
            if (statsList.size() == 0) {
                //an empty list means the usage stats access has likely not been allowed,
                //so ask the user to allow it
                Log.i(TAG,"The user may not allow the access to apps usage. ");
                showDialogUsageAccess(context);
            }
            return statsList;
        } else {
            //SHOULD NOT BE HERE!
            return null;
        }
    }

    /**
     * Returns 0 for a null app, 20 for a system app and 10 otherwise; getAppType maps these codes
     * to strings.
     */
    public int getAppTypeEx(ResolveInfo app) {
        if(app==null) return 0;
        if(isSystemPackage(app)) {
            return 20;
        } else {
            return 10;
        }
    }

    /**
     * "UNKNOWN" is returned only when getAppTypeEx gives 0, which happens only for a null app.
     */
    public String getAppType(ResolveInfo app) {
        int appType = getAppTypeEx(app);
        if(appType==10) {
            return "NORMAL";
        } else if (appType==20) {
            return "SYSTEM";
        }
        return "UNKNOWN";
    }

    /**
     * Fills aggregate.mobileDataConsumed and aggregate.wifiDataConsumed, both in bytes, from
     * NetworkStatsManager on API 23 and up, and from TrafficStats below.
     */
    public void getNetworkUsageStatistics(ReportingAppStats appStats) {

        // The UID comes from PackageManagerHelper, and every byte count below is looked up by this
        // UID.
        int app_uid = PackageManagerHelper.getPackageUid(mContext, appStats.packageName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // networkStat is a global network statistics helper class built on Android NetworkStatsManager
            NetworkStatsManager networkStatsManager = (NetworkStatsManager) mContext.getSystemService(Context.NETWORK_STATS_SERVICE);
            NetworkStatsHelper networkStat = new NetworkStatsHelper(networkStatsManager, app_uid);
            fillNetworkStatsPackage(app_uid, networkStat, appStats);
        } else {
            // TrafficStats values are filled in below API 23 only
            fillTrafficStatsPackage(app_uid, appStats);
        }

    }

    /**
     * Device-wide totals: each field is received plus sent bytes for that network type, and the
     * aggregate is created if missing.
     */
    private void fillNetworkStatsAll(NetworkStatsHelper networkStat, ReportingAppStats appStats) {
        if(appStats.aggregate == null) appStats.aggregate = new ReportingAppAggregate();
        appStats.aggregate.mobileDataConsumed = networkStat.getAllRxBytesMobile(mContext) + networkStat.getAllTxBytesMobile(mContext); /*in bytes*/
        appStats.aggregate.wifiDataConsumed = networkStat.getAllRxBytesWifi() + networkStat.getAllTxBytesWifi(); /*in bytes*/
    }

    /**
     * Per-UID totals: mobile is received plus sent mobile bytes, and Wi-Fi the same for Wi-Fi;
     * e.g. 300 received and 200 sent on Wi-Fi gives wifiDataConsumed 500.
     */
    private void fillNetworkStatsPackage(int app_uid, NetworkStatsHelper networkStat, ReportingAppStats appStats) {
        if(appStats.aggregate == null) appStats.aggregate = new ReportingAppAggregate();
        appStats.aggregate.mobileDataConsumed = networkStat.getPackageRxBytesMobile(mContext, app_uid) + networkStat.getPackageTxBytesMobile(mContext, app_uid); /*in bytes*/
        appStats.aggregate.wifiDataConsumed = networkStat.getPackageRxBytesWifi(app_uid) + networkStat.getPackageTxBytesWifi(app_uid); /*in bytes*/
    }

    /**
     * Copies the four device-wide TrafficStats counters into separate received and sent fields
     * without summing them.
     */
    private void fillTrafficStatsAll(AppStats appStats) {
        appStats.context_mobile_rx_bytes = TrafficStatsHelper.getAllRxBytesMobile();
        appStats.context_wifi_rx_bytes = TrafficStatsHelper.getAllRxBytesWifi();
        appStats.context_mobile_tx_bytes = TrafficStatsHelper.getAllTxBytesMobile();
        appStats.context_wifi_tx_bytes = TrafficStatsHelper.getAllTxBytesWifi();
    }

    /**
     * Creates the aggregate when absent, like the NetworkStats path, so callers may pass a stat
     * without one.
     */
    private void fillTrafficStatsPackage(int app_uid, ReportingAppStats appStats) {
        if (appStats.aggregate == null) appStats.aggregate = new ReportingAppAggregate();
        appStats.aggregate.mobileDataConsumed = TrafficStatsHelper.getPackageRxBytes(app_uid) + TrafficStatsHelper.getPackageTxBytes(app_uid); /*in bytes*/
        appStats.aggregate.wifiDataConsumed = TrafficStatsHelper.getPackageRxBytes(app_uid) + TrafficStatsHelper.getPackageTxBytes(app_uid); /*in bytes*/
    }

    /**
     * Returns only the permissions currently granted to the package; a lookup failure is logged
     * and yields an empty array.
     */
    public String[] getAppPermissions(String package_name) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(package_name, PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception when getting package info: " + e.getMessage());
        }

        List<String> perms = new ArrayList<>();

        if(packageInfo != null) {

            if (packageInfo.requestedPermissions != null) {
                for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                    // requestedPermissionsFlags runs in parallel with requestedPermissions, so
                    // index i holds the state of permission i.
                    int flags = packageInfo.requestedPermissionsFlags[i];
                    if ((flags & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                        perms.add(packageInfo.requestedPermissions[i]);
                    }
                }
            }
        }

        return perms.toArray(new String[0]);
    }

    /**
     * Returns every permission the package asks for, granted or not, or an empty array when the
     * package cannot be read or declares none.
     */
    public String[] getAppPermissionsRequested(String package_name) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(package_name, PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception when getting package info: " + e.getMessage());
        }

        if(packageInfo != null) {

            if (packageInfo.requestedPermissions != null) {
                return packageInfo.requestedPermissions;
            }

        }

        return new String[0];
    }

    /**
     * Case-insensitive package match; a null app or package name returns false, so the caller
     * still adds such a stat.
     */
    private boolean reportingListHasApp(ReportingAppStats app, ArrayList<ReportingAppStats> list){

        if(app==null || app.packageName==null) return false;

        for (ReportingAppStats s : list) {
            if (s.packageName!=null && s.packageName.equalsIgnoreCase(app.packageName)) return true;
        }

        return false;
    }

    /**
     * Builds a summary whose userId is the stored phone number. On API 21 and up it makes one
     * entry per package from the usage rows for interval APP_QUERY_INTERVALS[0]; below that it
     * makes one entry per installed app with -1 for the missing usage fields. When the usage query
     * is null or empty, applications is left unset.
     */
    public ReportingAppSummary getAllAppStats(final Context context) {

        ReportingAppSummary result = new ReportingAppSummary();
        result.userId = getPhoneNo();

        List<ResolveInfo> safeApps = getSafeApps();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppConstants.StatsUsageInterval selectedInterval = AppConstants.StatsUsageInterval.getValue(AppConstants.APP_QUERY_INTERVALS[0]);
            // getUsageStatistics may open the usage-access dialog here; the interval looked up for
            // index 0 is used without a null check.
            List<UsageStats> queryUsageStats = getUsageStatistics(selectedInterval.getInterval(), context);
            if (queryUsageStats != null && queryUsageStats.size() > 0) {

                // Sorting before de-duplication matters: reportingListHasApp keeps the first row
                // per package, so rows for one package with last-used 100 and 200 keep the 200
                // row.
                Collections.sort(queryUsageStats, new LastTimeLaunchedComparatorDesc());

                ArrayList<ReportingAppStats> reportingList = new ArrayList<>();


                List<ResolveInfo> apps = getInstalledApps(true);

                for (UsageStats appstat : queryUsageStats) {
                    ReportingAppStats stat = new ReportingAppStats();
                    stat.lastAccessTime = appstat.getLastTimeUsed();
                    stat.packageName = appstat.getPackageName();

                    stat.deviceInfo = getDeviceName();
                    //get app version
                    try {
                        // Packages that cannot be read get the version "unknown" instead of
                        // aborting the whole report.
                        stat.version = context.getPackageManager().getPackageInfo(stat.packageName, 0).versionName;
                    } catch (Exception ex) {
                        stat.version = "unknown";
                    }

                    // isKeepMarked is true exactly when the package is on the stored safe list.
                    stat.isKeepMarked = searchForPackageInRList(stat.packageName, safeApps) >= 0;

                    // name and type are set only for packages with a launcher activity; packages
                    // seen only in usage stats keep the defaults.
                    int idx = searchForPackageInRList(stat.packageName, apps);
                    if (idx >= 0) {
                        stat.name = apps.get(idx).activityInfo.loadLabel(context.getPackageManager()).toString();
                        stat.type = getAppType(apps.get(idx));
                    }

                    //aggregated reporting data
                    stat.aggregate = new ReportingAppAggregate();
                    stat.aggregate.foregroundCpuTime = appstat.getTotalTimeInForeground(); // msecs

                    stat.aggregate.setPeriodEnd(System.currentTimeMillis());

                    Calendar cal = Calendar.getInstance();
                    // The period start is one calendar day before now, whatever interval was
                    // queried.
                    cal.add(Calendar.DATE, -1);

                    stat.aggregate.setPeriodStart(cal.getTimeInMillis());

                    stat.permissions = new ReportingAppPermission();

                    stat.permissions.addGranted(getAppPermissions(appstat.getPackageName()));
                    stat.permissions.addRequested(getAppPermissionsRequested(appstat.getPackageName()));

                    //get network usage data
                    getNetworkUsageStatistics(stat);

                    if(!reportingListHasApp(stat,reportingList)) {
                        reportingList.add(stat);
                    }

                }

                result.applications = reportingList.toArray(new ReportingAppStats[reportingList.size()]);
            }

        } else {
            List<ResolveInfo> apps = getInstalledApps(true);

            ArrayList<ReportingAppStats> reportingList = new ArrayList<>();

            for (ResolveInfo app : apps) {
                ReportingAppStats stat = new ReportingAppStats();
                // -1 marks the usage time as unavailable, since usage stats cannot be queried
                // below API 21.
                stat.lastAccessTime = -1;
                stat.packageName = app.activityInfo.packageName;
                stat.deviceInfo = getDeviceName();
                //get app version
                try {
                    stat.version = context.getPackageManager().getPackageInfo(stat.packageName, 0).versionName;
                } catch (Exception ex) {
                    stat.version = "unknown";
                }

                stat.isKeepMarked = searchForPackageInRList(stat.packageName, safeApps) >= 0;

                stat.name = app.activityInfo.loadLabel(context.getPackageManager()).toString();
                stat.type = getAppType(app);

                //aggregated reporting data
                stat.aggregate = new ReportingAppAggregate();
                stat.aggregate.foregroundCpuTime = -1;

                stat.aggregate.setPeriodEnd(System.currentTimeMillis());

                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -1);
                stat.aggregate.setPeriodStart(cal.getTimeInMillis());

                stat.permissions = new ReportingAppPermission();

                stat.permissions.addGranted(getAppPermissions(app.activityInfo.packageName));
                stat.permissions.addRequested(getAppPermissionsRequested(app.activityInfo.packageName));

                //get network usage data
                getNetworkUsageStatistics(stat);

                if(!reportingListHasApp(stat,reportingList)) {
                    reportingList.add(stat);
                }

            }

            result.applications = reportingList.toArray(new ReportingAppStats[reportingList.size()]);
        }

        return result;
    }

    /**
     * Uses the APK file's modification time as the update time; a missing package gives -1, and
     * File.lastModified gives 0 when the file cannot be read.
     */
    private long getLastAppUpdateTime(Context context, ResolveInfo app) {
        PackageManager packageManager = context.getPackageManager();
        long apkTime = -1;
        try {
            String applicationInfoSource = packageManager.getApplicationInfo(app.activityInfo.packageName, 0).sourceDir;
            apkTime = new File(applicationInfoSource).lastModified();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return apkTime;
    }

    /**
     * Builds stats for one app. The usage window is always the last day; period_id only chooses
     * the interval type. Returns null on API 21 and up when no usage row matches the app, and
     * always returns a stat below API 21.
     */
    public ReportingAppStatsEx getAllAppStats(final Context context, ResolveInfo app, int period_id) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Out-of-range ids are clamped to the yearly id, e.g. -1 or a value above
            // APP_QUERY_INT_YEARLY both select the yearly entry.
            if(period_id <0 || period_id > AppConstants.APP_QUERY_INT_YEARLY) {
                period_id = AppConstants.APP_QUERY_INT_YEARLY;
            }
            AppConstants.StatsUsageInterval selectedInterval = AppConstants.StatsUsageInterval.getValue(AppConstants.APP_QUERY_INTERVALS[period_id]);
            List<UsageStats> queryUsageStats = getUsageStatistics(selectedInterval.getInterval(), context);

            if (queryUsageStats != null && queryUsageStats.size() > 0) {

                Collections.sort(queryUsageStats, new LastTimeLaunchedComparatorDesc());

                ReportingAppStatsEx stat = null;

                for (UsageStats appstat : queryUsageStats) {
                    if (appstat.getPackageName().equalsIgnoreCase(app.activityInfo.packageName)) {
                        stat = new ReportingAppStatsEx();

                        stat.packageName = appstat.getPackageName();
                        stat.lastAccessTime = appstat.getLastTimeUsed();
                        stat.firstTimeStamp = appstat.getFirstTimeStamp();
                        // lastTimeStamp holds the APK file time from getLastAppUpdateTime, not a
                        // usage time.
                        stat.lastTimeStamp = getLastAppUpdateTime(context, app);
                        stat.name = app.loadLabel(context.getPackageManager()).toString();
                        stat.type = getAppType(app);


                        stat.aggregate = new ReportingAppAggregate();
                        stat.aggregate.foregroundCpuTime = appstat.getTotalTimeInForeground();

                        stat.aggregate.setPeriodEnd(System.currentTimeMillis());

                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, -1);
                        stat.aggregate.setPeriodStart(cal.getTimeInMillis());

                        stat.permissions = new ReportingAppPermission();
                        stat.permissions.addGranted(getAppPermissions(appstat.getPackageName()));
                        stat.permissions.addRequested(getAppPermissionsRequested(appstat.getPackageName()));

                        getNetworkUsageStatistics(stat);

                        // Because the rows are sorted newest first, the row used is the app's most
                        // recently used one.
                        break;
                    }
                }


                // stat stays null when the app had no row in the queried window.
                return stat;
            }

        } else {
            ReportingAppStatsEx stat = new ReportingAppStatsEx();
            stat.lastAccessTime = -1;

            stat.firstTimeStamp = -1;
            stat.lastTimeStamp = getLastAppUpdateTime(context, app);

            stat.packageName = app.activityInfo.packageName;

            stat.name = app.activityInfo.loadLabel(context.getPackageManager()).toString();
            stat.type = getAppType(app);


            stat.aggregate = new ReportingAppAggregate();
            stat.aggregate.foregroundCpuTime = -1;

            stat.aggregate.setPeriodEnd(System.currentTimeMillis());

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1);
            stat.aggregate.setPeriodStart(cal.getTimeInMillis());

            stat.permissions = new ReportingAppPermission();

            stat.permissions.addGranted(getAppPermissions(app.activityInfo.packageName));
            stat.permissions.addRequested(getAppPermissionsRequested(app.activityInfo.packageName));

            //get network usage data
            getNetworkUsageStatistics(stat);

        return stat;
        }

        // Reached only on API 21 and up when the usage query returned null or no rows.
        return null;
    }

    /**
     * If the model string starts with the manufacturer string (case-sensitive), only the model is
     * capitalized; otherwise the result is the capitalized manufacturer, a space and the model,
     * e.g. "maker" and "M2" give "Maker M2".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases the first letter of each whitespace-separated word and leaves all other
     * characters as they are; null or empty input is returned unchanged.
     */
    public static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            // The flag stays set past non-letters, so "3x ab" becomes "3X Ab": the digit is
            // copied, and 'x' is the first letter of its word.
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                // Any whitespace character re-arms capitalization, so a run of spaces still
                // capitalizes the next letter.
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

}
