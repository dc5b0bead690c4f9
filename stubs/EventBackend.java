/*
 * STAND-IN for the event backend, which can't be had here. It is not the real server: a small
 * in-memory server on 127.0.0.1 that answers the app's calls (confirm.php, confirm-rank.php,
 * admin/list-rider.php, admin/list-ranking.php) from a data file, and keeps what they change
 * while it runs.
 *
 * Run: java -cp GSON_JAR stubs/EventBackend.java PORT [stubs/data.json]
 * The tests start it in-process on a free port.
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventBackend {
    final JsonObject data;
    final HttpServer server;
    /** Walk-in tickets issued so far, by scan type. */
    final Map<String, Integer> issued = new HashMap<>();

    public EventBackend(int port, String dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        EventBackend backend = new EventBackend(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/data.json");
        System.out.println("Event backend stand-in on http://127.0.0.1:" + backend.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void serve(HttpExchange ex) throws IOException {
        int code = 200;
        JsonObject reply;
        try {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = ex.getRequestURI().getPath();
            if (path.equals("/confirm.php")) {
                reply = confirm(p);
            } else if (path.equals("/confirm-rank.php")) {
                reply = rank(p);
            } else if (path.equals("/admin/list-rider.php")) {
                reply = listRider(p);
            } else if (path.equals("/admin/list-ranking.php")) {
                reply = listRanking();
            } else {
                code = 404;
                reply = error("No service at " + path);
            }
        } catch (RuntimeException e) {
            code = 500;
            reply = error("Server error: " + e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- confirm.php: scan types, lookups, check-ins, walk-ins, redemption, safety reports

    JsonObject confirm(Map<String, String> p) {
        String cmd = p.getOrDefault("cmd", "");
        if (cmd.equals("list-type")) {
            JsonArray types = new JsonArray();
            for (JsonElement el : data.getAsJsonArray("types")) {
                JsonObject type = el.getAsJsonObject().deepCopy();
                type.add("template", data.getAsJsonObject("templates").get(type.get("template").getAsString()));
                types.add(type);
            }
            JsonObject reply = ok("");
            reply.add("data", types);
            return reply;
        }
        JsonObject type = find(data.getAsJsonArray("types"), "stCode", p.get("stCode"));
        if (type == null) return error("Unknown scan type " + p.get("stCode"));
        String stCode = str(type, "stCode");
        if (cmd.equals("walkin-info")) {
            int quota = type.get("quota").getAsInt();
            return ok(str(type, "stDisplayName") + ": <b>" + (quota - issued.getOrDefault(stCode, 0)) + "</b> of " + quota + " tickets left");
        }
        String tagCode = p.get("tagCode");
        if (tagCode == null && "Y".equals(str(type, "stIsWalkin"))) return issueWalkin(type);

        JsonObject ticket = find(data.getAsJsonArray("tickets"), "tagCode", tagCode);
        if (ticket == null) return error("Unknown ticket " + tagCode);
        JsonObject rider = ticket.getAsJsonArray("riders").get(0).getAsJsonObject();
        if (!ticket.has("scans")) ticket.add("scans", new JsonObject());
        JsonObject scans = ticket.getAsJsonObject("scans");
        boolean used = scans.has(stCode) && !stCode.equals("RPR");
        String usedMsg = "Ticket " + tagCode + " has been used for " + str(type, "stName") + " at " + str(scans, stCode);

        if (p.containsKey("helmet") || p.containsKey("brake")) {
            String failed = ("Y".equals(p.get("helmet")) ? "helmet " : "") + ("Y".equals(p.get("brake")) ? "brake" : "");
            ticket.addProperty("safety_failed", failed.trim());
            return riderReply("OK", "Safety check failed: " + failed.trim(), ticket, rider, type);
        }
        if ("Y".equals(p.get("info_only"))) {
            return riderReply("OK", "", ticket, rider, type);
        }
        if ("Y".equals(p.get("confirm"))) {
            if (used) return riderReply("ERROR", usedMsg, ticket, rider, type);
            if (stCode.equals("RDM")) {
                rider = find(ticket.getAsJsonArray("riders"), "id", p.get("rider_id"));
                if (rider == null) return error("Unknown rider " + p.get("rider_id") + " on ticket " + tagCode);
                ticket.addProperty("redeemed_by", str(rider, "id"));
            }
            if (stCode.equals("RPR")) {
                ticket.addProperty("tot_reprint", ticket.has("tot_reprint") ? ticket.get("tot_reprint").getAsInt() + 1 : 1);
            }
            // A02Rider URL-encodes the point code before the form encodes it again
            if (p.containsKey("point")) ticket.addProperty("point", decode(p.get("point")));
            scans.addProperty(stCode, now());
            if ("Y".equals(str(type, "stIsCheckin"))) ticket.addProperty("checkin_time", now());
            return riderReply("OK", str(type, "stName") + " : " + str(rider, "name"), ticket, rider, type);
        }
        // A04Manual's check: the ticket's riders, before anything is confirmed
        if (used) return error(usedMsg);
        JsonObject reply = ok("");
        JsonArray riders = new JsonArray();
        for (JsonElement el : ticket.getAsJsonArray("riders")) {
            JsonObject r = el.getAsJsonObject();
            JsonObject row = new JsonObject();
            for (String key : new String[]{"id", "no", "name", "ic", "mobile"}) row.add(key, r.get(key));
            row.addProperty("ticket", tagCode);
            riders.add(row);
        }
        reply.add("rider", riders);
        reply.add("dep", new JsonArray());
        reply.addProperty("stName", str(type, "stName"));
        reply.addProperty("flag_tshirt", "N");
        return reply;
    }

    JsonObject issueWalkin(JsonObject type) {
        String stCode = str(type, "stCode");
        int quota = type.get("quota").getAsInt();
        int done = issued.getOrDefault(stCode, 0);
        if (done >= quota) return error(str(type, "stDisplayName") + " quota is full: all " + quota + " tickets issued");
        issued.put(stCode, ++done);
        int id = 0;
        for (JsonObject r : riders()) id = Math.max(id, r.get("id").getAsInt());
        JsonObject rider = new JsonObject();
        rider.addProperty("id", ++id);
        rider.addProperty("no", 9000 + id);
        rider.addProperty("name", str(type, "stName") + " " + done);
        rider.addProperty("ic", "");
        rider.addProperty("mobile", "");
        rider.addProperty("category", str(type, "stName"));
        JsonObject ticket = new JsonObject();
        String tagCode = String.format("%s%05d", stCode, done);
        ticket.addProperty("tagCode", tagCode);
        ticket.add("riders", new JsonArray());
        ticket.getAsJsonArray("riders").add(rider);
        ticket.add("scans", new JsonObject());
        ticket.getAsJsonObject("scans").addProperty(stCode, now());
        ticket.addProperty("checkin_time", now());
        data.getAsJsonArray("tickets").add(ticket);
        return riderReply("OK", "Ticket <b>" + tagCode + "</b> issued, " + (quota - done) + " of " + quota + " left",
                ticket, rider, type);
    }

    /** The rider's fields as A02Rider and the print templates read them. */
    JsonObject riderReply(String status, String message, JsonObject ticket, JsonObject rider, JsonObject type) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        reply.addProperty("rider_name", str(rider, "name"));
        reply.addProperty("rider_ic", str(rider, "ic"));
        reply.addProperty("rider_mobile", str(rider, "mobile"));
        reply.addProperty("rider_no", str(rider, "no"));
        reply.addProperty("participant_id", rider.get("id").getAsInt());
        reply.addProperty("category", str(rider, "category"));
        reply.addProperty("jabatan", str(rider, "jabatan"));
        reply.addProperty("emergencyName", str(rider, "emergencyName"));
        reply.addProperty("emergencyPhone", str(rider, "emergencyPhone"));
        reply.addProperty("emer_name", str(rider, "emergencyName"));
        reply.addProperty("emer_phone", str(rider, "emergencyPhone"));
        reply.addProperty("tagCode", str(ticket, "tagCode"));
        reply.addProperty("checkin_time", str(ticket, "checkin_time"));
        reply.addProperty("tot_reprint", ticket.has("tot_reprint") ? ticket.get("tot_reprint").getAsInt() : 0);
        reply.addProperty("event_title", str(data, "event_title"));
        for (String key : new String[]{"stCode", "stName", "stDisplayName"}) reply.addProperty(key, str(type, key));
        reply.addProperty("pointTypeID", type.has("pointTypeID") ? type.get("pointTypeID").getAsInt() : 0);
        if (type.has("list_point")) {
            reply.add("list_point", type.get("list_point"));
            reply.add("list_code", type.get("list_code"));
        }
        return reply;
    }

    // ---- admin lists

    /** t: a all, c checked in, i not yet; query: part of the name, IC or ticket. */
    JsonObject listRider(Map<String, String> p) {
        String t = p.getOrDefault("t", "a");
        String query = p.getOrDefault("query", "").toLowerCase();
        JsonArray rows = new JsonArray();
        for (JsonElement el : data.getAsJsonArray("tickets")) {
            JsonObject ticket = el.getAsJsonObject();
            boolean in = !str(ticket, "checkin_time").isEmpty();
            if ((t.equals("c") && !in) || (t.equals("i") && in)) continue;
            for (JsonElement r_el : ticket.getAsJsonArray("riders")) {
                JsonObject r = r_el.getAsJsonObject();
                String tagCode = str(ticket, "tagCode");
                if (!(str(r, "name") + "\n" + str(r, "ic") + "\n" + tagCode).toLowerCase().contains(query)) continue;
                JsonObject row = new JsonObject();
                for (String key : new String[]{"id", "no", "name", "ic"}) row.add(key, r.get(key));
                row.addProperty("ticket", tagCode);
                rows.add(row);
            }
        }
        JsonObject reply = ok("");
        reply.add("data", rows);
        return reply;
    }

    /** Each category's uploaded ranks, in order. */
    JsonObject listRanking() {
        JsonArray rows = new JsonArray();
        for (JsonElement cat : data.getAsJsonArray("categories")) {
            int rank = 0;
            for (JsonObject r : race(cat.getAsString())) {
                JsonObject row = new JsonObject();
                row.addProperty("name", ++rank + ". " + str(r, "name") + " (" + cat.getAsString() + ")");
                row.addProperty("ic", str(r, "ic"));
                rows.add(row);
            }
        }
        JsonObject reply = ok("");
        reply.add("data", rows);
        return reply;
    }

    // ---- confirm-rank.php: categories, races and rider lookups for the rank screen

    JsonObject rank(Map<String, String> p) {
        String cmd = p.getOrDefault("cmd", "");
        String category = p.get("category");
        JsonObject reply = ok("");
        if (cmd.equals("list-category")) {
            JsonArray rows = new JsonArray();
            for (JsonElement cat : data.getAsJsonArray("categories")) {
                JsonObject row = new JsonObject();
                row.add("x_category_type", cat);
                rows.add(row);
            }
            reply.add("data", rows);
        } else if (cmd.equals("load-race")) {
            JsonArray rows = new JsonArray();
            int rank = 0;
            for (JsonObject r : race(category)) {
                JsonObject row = new JsonObject();
                row.addProperty("rank", String.valueOf(++rank));
                row.addProperty("rider_no", str(r, "rider_no"));
                row.addProperty("name", str(r, "name"));
                row.addProperty("time", str(r, "time"));
                rows.add(row);
            }
            reply.add("race", rows);
        } else if (cmd.equals("save-race")) {
            JsonObject saved = JsonParser.parseString(p.get("data")).getAsJsonObject();
            JsonArray rows = new JsonArray();
            for (JsonElement el : saved.getAsJsonArray("rank")) {
                JsonObject r = el.getAsJsonObject();
                if (str(r, "rider_no").isEmpty()) continue;
                JsonObject row = new JsonObject();
                row.addProperty("rider_no", str(r, "rider_no"));
                row.addProperty("time", str(r, "time"));
                rows.add(row);
            }
            data.getAsJsonObject("races").add(str(saved, "category"), rows);
            reply.add("data", new JsonArray());
        } else if (cmd.equals("find-rider")) {
            JsonObject rider = null;
            for (JsonObject r : riders()) {
                if (str(r, "no").equals(p.get("rider_no")) && str(r, "category").equals(category)) rider = r;
            }
            if (rider == null) return error("Rider " + p.get("rider_no") + " is not in " + category);
            JsonObject row = new JsonObject();
            for (String key : new String[]{"id", "name", "ic", "age", "iso_country"}) row.addProperty(key, str(rider, key));
            reply.add("rider", row);
        } else {
            return error("Unknown cmd " + cmd);
        }
        return reply;
    }

    /** A category's race rows with each rider's name and IC. */
    Iterable<JsonObject> race(String category) {
        List<JsonObject> rows = new ArrayList<>();
        JsonArray saved = data.getAsJsonObject("races").getAsJsonArray(category);
        if (saved == null) return rows;
        for (JsonElement el : saved) {
            JsonObject row = el.getAsJsonObject().deepCopy();
            for (JsonObject r : riders()) {
                if (str(r, "no").equals(str(row, "rider_no"))) {
                    row.addProperty("name", str(r, "name"));
                    row.addProperty("ic", str(r, "ic"));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    // ---- helpers

    List<JsonObject> riders() {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement t : data.getAsJsonArray("tickets")) {
            for (JsonElement r : t.getAsJsonObject().getAsJsonArray("riders")) all.add(r.getAsJsonObject());
        }
        return all;
    }

    static JsonObject find(JsonArray rows, String key, String value) {
        for (JsonElement el : rows) {
            if (str(el.getAsJsonObject(), key).equals(value)) return el.getAsJsonObject();
        }
        return null;
    }

    static String str(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        return el == null || el.isJsonNull() ? "" : el.getAsString();
    }

    static JsonObject ok(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "OK");
        reply.addProperty("message", message);
        return reply;
    }

    static JsonObject error(String message) {
        JsonObject reply = ok(message);
        reply.addProperty("status", "ERROR");
        return reply;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> p = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return p;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) p.put(decode(pair), "");
            else p.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return p;
    }
}
