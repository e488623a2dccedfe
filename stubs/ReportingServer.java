/*
 * Stand-in for the reporting API server, which can't be had here: a small HTTP server (the JDK's
 * com.sun.net.httpserver and Gson) on 127.0.0.1 that answers the calls of
 * network.SecureDService under /api/v1/ from the data in this folder (signatures.json,
 * pages.json, permissions.json). Its sign-in calls are a plain stand-in: they only check that
 * their fields are there. A refused call is a 200 reply whose error says why.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ReportingServer -Dexec.args=PORT
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ro.brarelio.secured_core.models.AppHistoryItem;
import ro.brarelio.secured_core.models.ReportingAppCompare;
import ro.brarelio.secured_core.models.ReportingAppPermissions;
import ro.brarelio.secured_core.models.SignatureItem;
import ro.brarelio.secured_core.network.BaseResponse;
import ro.brarelio.secured_core.network.ResponseComparePost;
import ro.brarelio.secured_core.network.ResponsePagesList;
import ro.brarelio.secured_core.network.ResponsePermissions;
import ro.brarelio.secured_core.network.ResponseSigList;
import ro.brarelio.secured_core.network.ResponseUserHistory;
import ro.brarelio.secured_core.network.ResponseUserLogin;

public class ReportingServer {
    private static final String PREFIX = "/api/v1/";
    private static final Gson GSON = new Gson();

    private final ResponseSigList signatures;
    private final ResponsePagesList pages;
    private final ResponsePermissions permissions;
    // history items of each Authorization, oldest first
    private final Map<String, List<AppHistoryItem>> history = new HashMap<>();
    private HttpServer server;

    public ReportingServer(File dataDir) throws IOException {
        signatures = read(new File(dataDir, "signatures.json"), ResponseSigList.class);
        pages = read(new File(dataDir, "pages.json"), ResponsePagesList.class);
        permissions = read(new File(dataDir, "permissions.json"), ResponsePermissions.class);
    }

    public static void main(String[] args) throws IOException {
        int port = new ReportingServer(new File("stubs")).start(Integer.parseInt(args[0]));
        System.out.println("Reporting stand-in on http://127.0.0.1:" + port + PREFIX);
    }

    /**
     * Starts on 127.0.0.1 and returns the port, which is a free one when port is 0.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(PREFIX.length());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object reply;
        switch (call) {
            case "POST user/password":
                Map<String, String> form = parse(body);
                reply = isEmpty(form.get("msisdn")) || isEmpty(form.get("key"))
                        ? refuse(new ResponseUserLogin(), "msisdn and key are required")
                        : new ResponseUserLogin();
                break;
            case "POST user/login":
                reply = isEmpty(auth) ? refuse(new ResponseUserLogin(), "Authorization is required") : new ResponseUserLogin();
                break;
            case "POST applications/compare":
                reply = isEmpty(auth) ? refuse(new ResponseComparePost(), "Authorization is required")
                        : compare(GSON.fromJson(body, ReportingAppCompare.class), auth);
                break;
            case "GET user/history":
                reply = isEmpty(auth) ? refuse(new ResponseUserHistory(), "Authorization is required")
                        : history(parse(exchange.getRequestURI().getRawQuery()), auth);
                break;
            case "GET pages":
                reply = pages;
                break;
            case "POST permissions":
                reply = isEmpty(auth) ? refuse(new ResponsePermissions(), "Authorization is required")
                        : permissions(GSON.fromJson(body, ReportingAppPermissions.class));
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] json = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, json.length);
        exchange.getResponseBody().write(json);
        exchange.close();
    }

    /**
     * Lists the posted names that are in the signature data, and records one history item a name.
     */
    private ResponseComparePost compare(ReportingAppCompare compare, String auth) {
        List<String> malware = new ArrayList<>();
        List<AppHistoryItem> items = history.computeIfAbsent(auth, key -> new ArrayList<>());
        for (String name : compare.applications == null ? new String[0] : compare.applications) {
            AppHistoryItem item = new AppHistoryItem();
            item.package_name = name;
            item.date = System.currentTimeMillis();
            for (SignatureItem signature : signatures.items) {
                item.malware |= signature.package_name.equals(name);
            }
            if (item.malware) malware.add(name);
            items.add(item);
        }
        ResponseComparePost reply = new ResponseComparePost();
        reply.malware = malware.toArray(new String[0]);
        return reply;
    }

    /**
     * One page of the caller's history, newest first; page 1 is the first.
     */
    private ResponseUserHistory history(Map<String, String> query, String auth) {
        List<AppHistoryItem> newest = new ArrayList<>(history.getOrDefault(auth, new ArrayList<>()));
        Collections.reverse(newest);
        int pageSize = Integer.parseInt(query.get("pageSize"));
        int from = Math.min(Math.max(Integer.parseInt(query.get("page")) - 1, 0) * pageSize, newest.size());
        ResponseUserHistory reply = new ResponseUserHistory();
        reply.items = newest.subList(from, Math.min(from + pageSize, newest.size())).toArray(new AppHistoryItem[0]);
        return reply;
    }

    private ResponsePermissions permissions(ReportingAppPermissions perms) {
        ResponsePermissions reply = new ResponsePermissions();
        reply.permissions = new HashMap<>();
        for (String name : perms.permissions == null ? new String[0] : perms.permissions) {
            if (permissions.permissions.containsKey(name)) reply.permissions.put(name, permissions.permissions.get(name));
        }
        return reply;
    }

    private static BaseResponse refuse(BaseResponse reply, String error) {
        reply.error = error;
        return reply;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Reads a form body or a query string into a map.
     */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> result = new HashMap<>();
        if (encoded == null) return result;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    private static <T> T read(File file, Class<T> type) throws IOException {
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        }
    }
}
