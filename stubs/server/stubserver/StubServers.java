/*
 * Answers HTTP and HTTPS on local ports 80 and 443, choosing a reply by the Host header with any
 * port stripped. start binds both servers only once, each with one handler on daemon threads, and
 * the HTTPS side uses a PKCS12 keystore read from the stub.keystore property. handle merges query
 * fields and POST form fields, records the request, then routes it to file serving, log or
 * subscription capture, the api method or vid. Tests read or set the public static fields between
 * requests; api reads failNext and resets it to zero, so only the next API reply takes that
 * status. Any RuntimeException while handling becomes a 500 reply carrying the exception text.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's servers, on this machine: http on 127.0.0.1:80 and https on
 * 127.0.0.1:443 (the build's keystore, -Dstub.keystore), routed by the Host header that
 * stubs/hosts points here. It keeps its state in memory and answers from what the requests carry:
 * <ul>
 * <li>fs.patcher.example: the files under patchRoot, by path (version files, list files, patches),
 * from the offset a Range header asks for, and slowly (a chunk of ?chunk= bytes every 50 ms), as a
 * server that ignores Range (?whole) or without a Content-Length (?unsized) when the URL asks for it;</li>
 * <li>weblog.example/q.php: keeps the data= of each posted log batch in webLogs;</li>
 * <li>api.patchservice.example (SSApi, under /player), player.api.example, player.test.api.example
 * and api.service.example (SSSApi): the game API of {@link GameApi}.</li>
 * </ul>
 * <li>notify.example/&lt;appid&gt;/subscribe/: keeps each posted subscription form, with the appid,
 * by its deviceuid in subscriptions;</li>
 * <li>vid.service.example: /episode/url signs the episode files vidFile lists for the uid (or the
 * older category/group/lang/season/episode fields), /ip gives the caller's or ?ip='s address and
 * the country vidFile's geoip table gives it.</li>
 * A test's own call to failNext makes the next game API request answer with that status.
 */
public class StubServers {
    public static volatile Path patchRoot = Paths.get("examples/patch");
    public static volatile Path vidFile = Paths.get("examples/vid.json");
    public static final List<String> webLogs = Collections.synchronizedList(new ArrayList<String>());
    /** Every request, as "METHOD host/path". */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public static final Map<String, List<Map<String, String>>> subscriptions = Collections.synchronizedMap(new LinkedHashMap<String, List<Map<String, String>>>());
    public static volatile boolean print = false;
    public static volatile int failNext = 0;

    private static boolean started = false;

    public static synchronized void start() throws Exception {
        if (started)
            return;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", StubServers::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
        started = true;
    }

    static SSLContext sslContext() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod()))
                params.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            requests.add(ex.getRequestMethod() + " " + host + path);
            if (print)
                System.out.println("server " + ex.getRequestMethod() + " " + host + path + " " + params);
            switch (host) {
                case "fs.patcher.example":
                    Path file = patchRoot.resolve(path.substring(1)).normalize();
                    if (file.startsWith(patchRoot.normalize()) && Files.isRegularFile(file))
                        sendFile(ex, Files.readAllBytes(file), params);
                    else
                        send(ex, 404, new byte[0]);
                    return;
                case "weblog.example":
                    webLogs.add(params.get("data"));
                    send(ex, 200, "OK");
                    return;
                case "api.patchservice.example":
                    api(ex, path.startsWith("/player/") ? path.substring("/player".length()) : path, params);
                    return;
                case "player.api.example":
                case "player.test.api.example":
                case "api.service.example":
                    api(ex, path, params);
                    return;
                case "notify.example":
                    String[] parts = path.split("/");
                    if (parts.length == 3 && parts[2].equals("subscribe") && params.containsKey("deviceuid")) {
                        params.put("appid", parts[1]);
                        subscriptions.computeIfAbsent(params.get("deviceuid"), k -> Collections.synchronizedList(new ArrayList<Map<String, String>>())).add(params);
                        send(ex, 200, "{\"success\":true}");
                    } else {
                        send(ex, 400, "not a subscription");
                    }
                    return;
                case "vid.service.example":
                    vid(ex, path, params);
                    return;
                default:
                    send(ex, 404, "unknown host " + host);
            }
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    static void api(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        int fail = failNext;
        failNext = 0;
        if (fail != 0) {
            send(ex, fail, "failing as asked");
            return;
        }
        Object[] reply = GameApi.handle(ex.getRequestMethod(), path, params);
        send(ex, (Integer) reply[0], (String) reply[1]);
    }

    static void vid(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(vidFile), StandardCharsets.UTF_8));
            if (path.equals("/ip")) {
                String ip = p.containsKey("ip") ? p.get("ip") : ex.getRemoteAddress().getAddress().getHostAddress();
                send(ex, 200, new JSONObject().put("ip", ip).put("country", data.getJSONObject("geoip").optString(ip, "NOT FOUND")).toString());
                return;
            }
            boolean old = !p.containsKey("uid");
            String uid = old ? String.join("/", p.get("category"), p.get("group_id"), p.get("lang"), p.get("season_no"), p.get("episode_no")) : p.get("uid");
            JSONArray files = data.getJSONObject("episodes").optJSONArray(uid);
            if (!path.equals("/episode/url") || files == null) {
                send(ex, 404, "no episode " + uid);
                return;
            }
            long expires = System.currentTimeMillis() / 1000 + 3600;
            JSONArray signed = new JSONArray();
            for (int i = 0; i < files.length(); i++) {
                JSONObject f = new JSONObject(files.getJSONObject(i).toString());
                String url = f.getString("url") + "?expires=" + expires;
                MessageDigest md = MessageDigest.getInstance("MD5");
                signed.put(f.put("url", url + "&sig=" + new BigInteger(1, md.digest((url + f.getString("key")).getBytes(StandardCharsets.UTF_8))).toString(16)));
            }
            JSONObject first = signed.getJSONObject(0);
            send(ex, 200, (old ? new JSONObject().put("signed_url", first.getString("url")).put("key", first.getString("key"))
                    : new JSONObject().put("episode_files", signed)).toString());
        } catch (JSONException | java.security.NoSuchAlgorithmException e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    /** Form or query text to its fields, in order. */
    static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty())
            return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static void sendFile(HttpExchange ex, byte[] data, Map<String, String> params) throws IOException {
        String chunk = params.get("chunk");
        String range = params.containsKey("whole") ? null : ex.getRequestHeaders().getFirst("Range");
        int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        if (from > 0)
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        ex.sendResponseHeaders(from > 0 ? 206 : 200, params.containsKey("unsized") ? 0 : data.length - from);
        int step = chunk == null ? data.length : Integer.parseInt(chunk);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = from; i < data.length; i += step) {
                out.write(data, i, Math.min(step, data.length - i));
                out.flush();
                if (chunk != null)
                    Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
