/*
 * Drives the service from SecureDAPI against a local ReportingServer that serves /api/v1/ on a
 * free port and answers from JSON files in the stubs folder. Each test starts a new server and
 * points AppScanner's API base URL at it, so the server's compare history starts empty in every
 * test. Refused calls come back as a 200 reply with the error field set, so the tests check
 * body().error rather than HTTP status codes.
 */
package ro.brarelio.secured_core.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.SimpleResolver;

import java.io.File;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import ro.brarelio.secured_core.AppScanner;
import ro.brarelio.secured_core.models.AppHistoryItem;
import ro.brarelio.secured_core.models.ReportingAppCompare;
import ro.brarelio.secured_core.models.ReportingAppPermissions;
import stubs.ReportingServer;

@RunWith(RobolectricTestRunner.class)
public class ReportingApiTest {

    private ReportingServer server;
    private String baseUrl;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = new ReportingServer(new File("stubs"));
        // Port 0 lets the server pick a free port; the path must end in the server's /api/v1/
        // prefix, because requests outside it are not routed to its handler.
        baseUrl = "http://127.0.0.1:" + server.start(0) + "/api/v1/";
        app = RuntimeEnvironment.getApplication();
        // The base URL set here is the one later getSecureDService calls are expected to use; the
        // scanner object itself is not kept.
        new AppScanner(app).setApiBaseUrl(baseUrl);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Posts the package names under the given Authorization value and returns the parsed reply;
     * the server records one history item per posted name under that value.
     */
    private static ResponseComparePost compare(String auth, String... names) throws Exception {
        ReportingAppCompare body = new ReportingAppCompare();
        body.applications = names;
        return SecureDAPI.getSecureDService().compare(body, auth).execute().body();
    }

    @Test
    public void signInCallsAcceptFilledFieldsAndRefuseEmptyOnes() throws Exception {
        SecureDService api = SecureDAPI.getSecureDService();
        assertNull(api.userPassword("40722333444", "1718000000").execute().body().error);
        // An empty key is refused just as a missing one would be, because the server treats null
        // and empty fields alike.
        assertNotNull(api.userPassword("40722333444", "").execute().body().error);
        assertNull(api.userLogin("token").execute().body().error);
        assertNotNull(api.userLogin(null).execute().body().error);
    }

    @Test
    public void compareNamesThePostedAppsThatAreMalware() throws Exception {
        // Only com.bad.app is in the signature data, so it is the single name returned.
        assertArrayEquals(new String[]{"com.bad.app"}, compare("token", "com.good.app", "com.bad.app").malware);
        assertNotNull(compare(null, "com.bad.app").error);
    }

    @Test
    public void historyPagesTheCallersComparesNewestFirst() throws Exception {
        compare("token", "com.bad.app");
        compare("token", "com.good.app");
        // History is kept per Authorization value, so this call adds nothing to the token history
        // paged below.
        compare("someone.else", "com.other.app");
        SecureDService api = SecureDAPI.getSecureDService();

        AppHistoryItem[] first = api.userHistory(1, 1, "token").execute().body().items;
        assertEquals("com.good.app", first[0].package_name);
        assertFalse(first[0].malware);
        // With page size 1, page 2 starts at index 1 of the newest-first list, which is the
        // earlier com.bad.app compare.
        AppHistoryItem[] second = api.userHistory(2, 1, "token").execute().body().items;
        assertEquals("com.bad.app", second[0].package_name);
        assertTrue(second[0].malware);
        // Page 2 of size 5 starts at min(1 * 5, 2) = 2 of two items, so it is an empty page rather
        // than an error.
        assertEquals(0, api.userHistory(2, 5, "token").execute().body().items.length);
        assertNotNull(api.userHistory(1, 5, null).execute().body().error);
    }

    @Test
    public void pagesAreListed() throws Exception {
        ResponsePagesList pages = SecureDAPI.getSecureDService().pages().execute().body();
        assertEquals(1, pages.items[0].id);
        assertEquals("About", pages.items[0].title);
        assertNotNull(pages.items[0].content);
    }

    @Test
    public void permissionsAreDescribedAndUnknownOnesLeftOut() throws Exception {
        ReportingAppPermissions perms = new ReportingAppPermissions("com.alpha");
        perms.addPermission("android.permission.CAMERA");
        perms.addPermission("com.alpha.permission.OWN");
        SecureDService api = SecureDAPI.getSecureDService();

        ResponsePermissions reply = api.permissions(perms, "token").execute().body();
        // The server copies only names found in its permission data, so the app's own permission
        // is dropped and the map holds CAMERA alone.
        assertEquals(1, reply.permissions.size());
        assertEquals("dangerous", reply.permissions.get("android.permission.CAMERA").level);
        assertNotNull(api.permissions(perms, null).execute().body().error);
    }

    @Test
    public void apiPlumbingUsesTheBaseUrlAndLogsBodiesOnlyInDebug() throws Exception {
        assertEquals(baseUrl, AppScanner.getApiBaseUrl());
        // sha256 is expected to return lowercase hex, 64 characters long.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", SecureDAPI.sha256("abc"));

        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // Captures what OkHttp writes to this java.util.logging logger while the two constructors
        // below switch body logging on and then off.
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(handler);
        // The true argument is expected to turn on logging of bodies, so the pages JSON with its
        // About title appears in the captured messages.
        new AppScanner(app, true);
        SecureDAPI.getSecureDService().pages().execute();
        assertTrue(logged.toString().contains("\"title\":\"About\""));

        logged.clear();
        new AppScanner(app, app.getSharedPreferences("host", Context.MODE_PRIVATE), false);
        SecureDAPI.getSecureDService().pages().execute();
        // Removed before the assertion so that a failure does not leave the handler on the shared
        // logger for later tests.
        Logger.getLogger("okhttp3.OkHttpClient").removeHandler(handler);
        assertTrue(logged.isEmpty());
    }

    @Test
    public void dnsFallsBackToTheFixedAddressForItsOneHostOnly() throws Exception {
        SecureDNQ dns = new SecureDNQ();
        assertEquals("127.0.0.1", dns.lookup("127.0.0.1").get(0).getHostAddress());
        // the first look-up set dnsjava's public resolvers; point them at this machine instead
        SimpleResolver local = new SimpleResolver("127.0.0.1");
        local.setTimeout(Duration.ofMillis(500));
        Lookup.setDefaultResolver(local);

        // Even with the resolver pointed at this machine, this one host is expected to resolve to
        // the fixed address, while other.example below must throw.
        assertEquals("203.0.113.2", dns.lookup("api.shield.example").get(0).getHostAddress());
        assertThrows(UnknownHostException.class, () -> dns.lookup("other.example"));
    }
}
