/*
 * handle, synchronized on the class, runs route and turns its outcome into a status and body: 200
 * with the result's JSON text, a Fail's own status and message, or 400 for a JSONException. route
 * picks the handler by path and checks each required field with need before using it. Players,
 * counters and payments are kept only in static memory, and a player is found by scanning the list
 * for a matching key. A meta write with an operator adds to or subtracts from the stored number,
 * and a value that is not a number counts as 0. The events file is read again on every event call.
 * End dates are compared as yyyyMMddHHmmss strings against the UTC clock shifted by the device's
 * offset.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the game API (players, their meta, counters, events), shared by the SSApi paths
 * under /player and the SSSApi paths without it. Players get key pairs generated here; the event
 * list is the JSON array in eventsFile. An unknown key answers 404, a missing field 400.
 */
public class GameApi {
    public static volatile Path eventsFile = Paths.get("examples/events.json");
    /** Payments reported for Kakao, one form each. */
    public static final List<Map<String, String>> payments = new ArrayList<Map<String, String>>();

    static class Player {
        String realm, login, name, email = "", password, publicKey, privateKey;
        final Map<String, Object> meta = new LinkedHashMap<String, Object>();
        final Map<Integer, Integer> applied = new HashMap<Integer, Integer>();
    }

    static final List<Player> players = new ArrayList<Player>();
    static final Map<String, JSONObject> counters = new HashMap<String, JSONObject>();

    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Answers one request: [status, body]. */
    static synchronized Object[] handle(String method, String path, Map<String, String> p) {
        try {
            return new Object[] {200, route(method, path, p).toString()};
        } catch (Fail f) {
            return new Object[] {f.status, f.getMessage()};
        } catch (JSONException e) {
            return new Object[] {400, e.getMessage()};
        }
    }

    static Object route(String method, String path, Map<String, String> p) throws JSONException {
        if (path.startsWith("/counter/"))
            return counter(method, path.substring("/counter/".length()), p);
        if (path.equals("/event/"))
            return eventList(byKey(need(p, "public_key"), false), "true".equals(p.get("all")), offset(p));
        if (path.equals("/event/apply/"))
            return eventApply(byKey(need(p, "private_key"), true), Integer.parseInt(need(p, "event_id")), offset(p));
        if (path.startsWith("/event/check/")) {
            Player pl = byKey(need(p, "public_key"), false);
            int id = Integer.parseInt(path.replaceAll("\\D", ""));
            return new JSONObject().put("success", true).put("count", count(pl, id));
        }
        switch (path) {
            case "/register/":
                return register(need(p, "realm"), "device:" + need(p, "device_id"));
            case "/connect/facebook/register/":
            case "/connect/kakao/register/":
                need(p, "access_token");
                return register(need(p, "realm"), path.split("/")[2] + ":" + need(p, "user_id"));
            case "/connect/xiaomi/register/":
                need(p, "session_string");
                return register(need(p, "realm"), "xiaomi:" + need(p, "user_uid"));
            case "/login/":
                for (Player pl : players)
                    if (pl.realm.equals(need(p, "realm")) && pl.email.equals(need(p, "email")) && need(p, "password").equals(pl.password))
                        return keys(pl).put("success", true);
                return new JSONObject().put("success", false).put("message", "wrong email or password");
            case "/unregister/":
                players.remove(byKey(need(p, "private_key"), true));
                return new JSONObject().put("success", true);
            case "/get_meta":
                return entry(byKey(need(p, "public_key"), false), need(p, "key"));
            case "/set_meta/":
                return setMeta(byKey(need(p, "private_key"), true), p);
            case "/clear_meta/": {
                Player pl = byKey(need(p, "private_key"), true);
                pl.meta.remove(need(p, "key"));
                return new JSONObject().put("success", true).put("_tag", p.get("_tag"));
            }
            case "/connect/facebook/meta/":
            case "/connect/kakao/meta/": {
                String login = path.split("/")[2] + ":" + need(p, "user_id");
                for (Player pl : players)
                    if (login.equals(pl.login))
                        return entry(pl, need(p, "key")).put("_tag", p.get("_tag"));
                throw new Fail(404, "unknown user");
            }
            case "/connect/kakao/payment/":
                for (String f : new String[] {"user_id", "client_id", "platform", "os", "price", "currency", "country_iso"})
                    need(p, f);
                payments.add(p);
                return new JSONObject().put("success", true);
            case "/get_info": {
                Player pl = byKey(need(p, "public_key"), false);
                return new JSONObject().put("name", pl.name).put("email", pl.email);
            }
            case "/set_info/": {
                Player pl = byKey(need(p, "private_key"), true);
                if (p.containsKey("password") && pl.password != null && !pl.password.equals(p.get("old_password")))
                    return new JSONObject().put("success", false).put("message", "wrong password");
                pl.name = p.getOrDefault("name", pl.name);
                pl.email = p.getOrDefault("email", pl.email);
                pl.password = p.getOrDefault("password", pl.password);
                return new JSONObject().put("success", true);
            }
            default:
                throw new Fail(404, "no " + path);
        }
    }

    static String need(Map<String, String> p, String field) {
        String v = p.get(field);
        if (v == null || v.isEmpty() || v.equals("null"))
            throw new Fail(400, "missing " + field);
        return v;
    }

    static Player byKey(String key, boolean isPrivate) {
        for (Player pl : players)
            if (key.equals(isPrivate ? pl.privateKey : pl.publicKey))
                return pl;
        throw new Fail(404, "unknown key");
    }

    static JSONObject keys(Player pl) throws JSONException {
        return new JSONObject().put("public_key", pl.publicKey).put("private_key", pl.privateKey)
                .put("name", pl.name).put("realm", pl.realm);
    }

    static JSONObject register(String realm, String login) throws JSONException {
        for (Player pl : players)
            if (pl.realm.equals(realm) && pl.login.equals(login))
                return keys(pl).put("new", false);
        Player pl = new Player();
        pl.realm = realm;
        pl.login = login;
        pl.name = "player" + (players.size() + 1);
        pl.publicKey = UUID.randomUUID().toString().replace("-", "");
        pl.privateKey = UUID.randomUUID().toString().replace("-", "");
        players.add(pl);
        return keys(pl).put("new", true);
    }

    /** One meta entry as the API gives it: {"key": k, "value": v}, v null when unset. */
    static JSONObject entry(Player pl, String key) throws JSONException {
        return new JSONObject().put("key", key).put("value", pl.meta.containsKey(key) ? pl.meta.get(key) : JSONObject.NULL);
    }

    static JSONObject setMeta(Player pl, Map<String, String> p) throws JSONException {
        String key = need(p, "key");
        String text = p.get("value") == null ? "" : p.get("value");
        Object value = new JSONTokener(text).more() ? parse(text) : "";
        String oper = p.get("operator");
        if (oper != null) {
            double old = pl.meta.get(key) instanceof Number ? ((Number) pl.meta.get(key)).doubleValue() : 0;
            double by = Double.parseDouble(text);
            double result = oper.equals("+") ? old + by : oper.equals("-") ? old - by : Double.NaN;
            if (Double.isNaN(result))
                throw new Fail(400, "unknown operator " + oper);
            value = result == Math.rint(result) ? (Object) (long) result : (Object) result;
        }
        pl.meta.put(key, value);
        JSONObject res = new JSONObject().put("success", true).put("_tag", p.get("_tag"));
        if (p.containsKey("getkey"))
            res.put(p.get("getkey"), entry(pl, p.get("getkey")));
        return res;
    }

    /** The text as a JSON value when it is one whole value, else the text itself. */
    static Object parse(String text) {
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            return tokener.nextClean() == 0 ? value : text;
        } catch (JSONException e) {
            return text;
        }
    }

    static JSONObject counter(String method, String key, Map<String, String> p) throws JSONException {
        JSONObject c = counters.get(key);
        if (c == null)
            c = new JSONObject().put("key", key).put("value", 0);
        if ("POST".equals(method)) {
            c.put("value", c.getLong("value") + Long.parseLong(need(p, "value")));
            if (p.containsKey("title"))
                c.put("title", p.get("title"));
            counters.put(key, c);
        }
        return c;
    }

    static JSONArray events() throws JSONException {
        try {
            return new JSONArray(new String(Files.readAllBytes(eventsFile), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new Fail(500, "no event data: " + e);
        }
    }

    static int count(Player pl, int id) {
        Integer n = pl.applied.get(id);
        return n == null ? 0 : n;
    }

    /** The device's UTC offset in seconds: one sign and digits, such as +32400 (a '+' left bare in a query string reads as a space). */
    static int offset(Map<String, String> p) {
        String v = need(p, "tz_offset");
        if (!v.matches("[+ -]\\d+"))
            throw new Fail(400, "bad tz_offset " + v);
        return Integer.parseInt(v.substring(1)) * (v.startsWith("-") ? -1 : 1);
    }

    /** End dates are in the device's local time. */
    static boolean ended(JSONObject event, int offset) {
        SimpleDateFormat local = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        local.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = local.format(new Date(System.currentTimeMillis() + offset * 1000L));
        return event.optString("end_date", "99999999999999").compareTo(now) < 0;
    }

    /** Events not ended yet, or all of them; each with how often this player applied it. */
    static JSONArray eventList(Player pl, boolean all, int offset) throws JSONException {
        JSONArray events = events();
        JSONArray out = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = new JSONObject(events.getJSONObject(i).toString());
            if (!all && ended(e, offset))
                continue;
            out.put(e.put("applied_count", count(pl, e.getInt("event_id"))));
        }
        return out;
    }

    static JSONObject eventApply(Player pl, int id, int offset) throws JSONException {
        JSONArray all = events();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            if (e.getInt("event_id") != id)
                continue;
            if (ended(e, offset))
                return new JSONObject().put("success", false).put("message", "event ended");
            if (!e.optBoolean("allow_multiple") && count(pl, id) > 0)
                return new JSONObject().put("success", false).put("message", "already applied");
            pl.applied.put(id, count(pl, id) + 1);
            return new JSONObject().put("success", true).put("count", count(pl, id));
        }
        throw new Fail(404, "unknown event");
    }
}
