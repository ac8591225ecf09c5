/*
 * Merges the locally held ticket list with the server's list, then filters, searches and sorts
 * ticket arrays. keyOf identifies a ticket by client_uuid, else by positive id. merge also matches
 * remote records through their server_id or id, keeps the copy with the later timestamp, and
 * returns the result newest first. merge works on JSON round-trip copies, while the filters and
 * sort return the same objects they were given. Every method skips entries that are not objects
 * and returns a new array.
 */
package com.talvivia.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TicketMerge {
    private TicketMerge() {}

    public static long updatedAtMillis(JSONObject t) {
        if (t == null) return 0;
        // Timestamp priority is a positive updated_at_ms, then updated_at, then created_at. The
        // literal text "null" counts as absent.
        long ms = t.optLong("updated_at_ms", 0);
        if (ms > 0) return ms;
        String raw = t.optString("updated_at", "");
        if (raw == null || raw.isEmpty() || "null".equals(raw)) raw = t.optString("created_at", "");
        if (raw == null || raw.isEmpty() || "null".equals(raw)) return 0;
        // Parsed in the device's default time zone. Unparseable text yields 0, which puts the
        // ticket last in newest-first order.
        try { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(raw).getTime(); }
        catch (Throwable ignored) { return 0; }
    }

    public static String keyOf(JSONObject t) {
        if (t == null) return "";
        String uuid = t.optString("client_uuid", "");
        // The "u:" and "id:" prefixes keep a uuid and a numeric id with the same text from
        // colliding. An empty result means the ticket cannot be identified.
        if (uuid != null && !uuid.isEmpty() && !"null".equals(uuid)) return "u:" + uuid;
        long id = t.optLong("id", 0);
        if (id > 0) return "id:" + id;
        return "";
    }

    private static JSONObject copy(JSONObject t) {
        // A null entry becomes an empty object. In the local pass that object has no key and is
        // dropped.
        if (t == null) return new JSONObject();
        try { return new JSONObject(t.toString()); } catch (Throwable ignored) { return t; }
    }

    public static JSONArray merge(JSONArray local, JSONArray remote) {
        // pending maps each key to the winning ticket, and serverToKey maps a local ticket's
        // positive id to its key. order records keys in the order they were first seen.
        Map<String, JSONObject> pending = new HashMap<>();
        Map<Long, String> serverToKey = new HashMap<>();
        List<String> order = new ArrayList<>();
        if (local != null) for (int i = 0; i < local.length(); i++) {
            JSONObject copy = copy(local.optJSONObject(i));
            if (copy == null) continue;
            String key = keyOf(copy);
            if (key.isEmpty()) continue;
            long id = copy.optLong("id", 0);
            if (id > 0) serverToKey.put(id, key);
            // If a local key appears twice, the later ticket replaces the earlier one but keeps
            // its first position.
            if (!pending.containsKey(key)) order.add(key);
            pending.put(key, copy);
        }
        if (remote != null) for (int i = 0; i < remote.length(); i++) {
            JSONObject copy = copy(remote.optJSONObject(i));
            if (copy == null) continue;
            String key = keyOf(copy);
            // Fallback matching when the key is empty or not yet known. For example, local
            // {client_uuid a, id 7} has key "u:a", and remote {id 7} has key "id:7", which is not
            // pending. The lookup on 7 then maps it back to "u:a".
            if (key.isEmpty() || !pending.containsKey(key)) {
                long sid = copy.optLong("server_id", 0);
                if (sid <= 0) sid = copy.optLong("id", 0);
                if (sid > 0 && serverToKey.containsKey(sid)) key = serverToKey.get(sid);
            }
            // A keyless remote ticket gets a unique key built from the list size and nanoTime, so
            // it is always kept as its own entry.
            if (key.isEmpty()) key = "local:" + order.size() + ":" + System.nanoTime();
            JSONObject p = pending.get(key);
            if (p == null) {
                try { copy.put("local_pending", true); } catch (Throwable ignored) {}
                pending.put(key, copy);
                order.add(key);
                continue;
            }
            // Only a strictly later remote timestamp replaces the local copy, so on a tie the
            // local copy wins. A replacing copy is also flagged local_pending.
            if (updatedAtMillis(copy) > updatedAtMillis(p)) {
                try { copy.put("local_pending", true); } catch (Throwable ignored) {}
                pending.put(key, copy);
            }
        }
        List<JSONObject> out = new ArrayList<>();
        for (String key : order) out.add(pending.get(key));
        // Newest first. List.sort is stable, so tickets with equal timestamps keep their
        // first-seen order.
        out.sort((Comparator<JSONObject>) (a, b) -> Long.compare(updatedAtMillis(b), updatedAtMillis(a)));
        JSONArray merged = new JSONArray();
        for (JSONObject t : out) merged.put(t);
        return merged;
    }

    public static boolean matchesSearch(JSONObject t, String query) {
        if (t == null) return false;
        // A null or blank query matches every ticket. Otherwise each field is checked as a
        // lowercase substring.
        if (query == null) return true;
        String q = query.trim().toLowerCase(Locale.US);
        if (q.isEmpty()) return true;
        // A missing token_no or id becomes "0", so the query "0" matches any ticket that lacks
        // either field.
        String token = String.valueOf(t.optInt("token_no", 0));
        if (token.contains(q)) return true;
        String id = String.valueOf(t.optLong("id", 0));
        if (id.contains(q)) return true;
        String name = t.optString("customer_name", "");
        // A missing or "null" customer_name falls back to the name field.
        if (name.isEmpty() || "null".equals(name)) name = t.optString("name", "");
        if (name.toLowerCase(Locale.US).contains(q)) return true;
        String table = t.optString("table_no", "");
        return table != null && table.toLowerCase(Locale.US).contains(q);
    }

    public static String statusOf(JSONObject t) {
        return t == null ? "pending" : OrderStatus.normalize(t.optString("prep_status", ""));
    }

    public static JSONArray filterByStatus(JSONArray src, String status) {
        JSONArray out = new JSONArray();
        if (src == null) return out;
        // A blank status keeps every ticket. Otherwise the wanted value is compared as given
        // against the normalized status, so callers must pass the normalized form.
        String want = status == null ? "" : status.trim();
        for (int i = 0; i < src.length(); i++) {
            JSONObject t = src.optJSONObject(i);
            if (t == null) continue;
            if (want.isEmpty() || statusOf(t).equals(want)) out.put(t);
        }
        return out;
    }

    public static JSONArray filterByDate(JSONArray src, String ymd) {
        JSONArray out = new JSONArray();
        if (src == null) return out;
        String want = ymd == null ? "" : ymd.trim();
        for (int i = 0; i < src.length(); i++) {
            JSONObject t = src.optJSONObject(i);
            if (t == null) continue;
            if (want.isEmpty()) { out.put(t); continue; }
            String created = t.optString("created_at", "");
            // A prefix match on created_at, so a year-month-day string keeps every ticket created
            // at any time that day.
            if (created != null && created.startsWith(want)) out.put(t);
        }
        return out;
    }

    public static JSONArray filterByType(JSONArray src, String type) {
        JSONArray out = new JSONArray();
        if (src == null) return out;
        String want = type == null ? "" : type.trim();
        for (int i = 0; i < src.length(); i++) {
            JSONObject t = src.optJSONObject(i);
            if (t == null) continue;
            if (want.isEmpty()) { out.put(t); continue; }
            String actual = t.optString("order_type", "");
            // "dine-in" is rewritten to "dine_in" before comparing, so the wanted type must use
            // the underscore form.
            if ("dine-in".equals(actual)) actual = "dine_in";
            if (want.equals(actual)) out.put(t);
        }
        return out;
    }

    public static JSONArray sort(JSONArray src, String sortKey) {
        JSONArray out = new JSONArray();
        if (src == null) return out;
        List<JSONObject> arr = new ArrayList<>();
        for (int i = 0; i < src.length(); i++) {
            JSONObject t = src.optJSONObject(i);
            if (t != null) arr.add(t);
        }
        // A blank or unknown key leaves the input order. name and employee sort ascending ignoring
        // case, while total and modified sort descending.
        String key = sortKey == null ? "" : sortKey.trim();
        if ("name".equals(key)) {
            arr.sort((a, b) -> nameOf(a).compareToIgnoreCase(nameOf(b)));
        } else if ("total".equals(key)) {
            arr.sort((a, b) -> Double.compare(b.optDouble("total", 0), a.optDouble("total", 0)));
        } else if ("modified".equals(key)) {
            arr.sort((a, b) -> Long.compare(updatedAtMillis(b), updatedAtMillis(a)));
        } else if ("employee".equals(key)) {
            arr.sort((a, b) -> waiterOf(a).compareToIgnoreCase(waiterOf(b)));
        }
        for (JSONObject t : arr) out.put(t);
        return out;
    }

    private static String nameOf(JSONObject t) {
        // Returns "" for a missing name or the text "null", so such tickets sort first by name.
        String n = t.optString("name", "");
        if (n == null || "null".equals(n)) return "";
        return n;
    }

    private static String waiterOf(JSONObject t) {
        String n = t.optString("waiter_name", "");
        if (n == null || "null".equals(n)) return "";
        return n;
    }
}
