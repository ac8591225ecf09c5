/*
 * API stand-in, kitchen, tables, reservations, QR menu, orders and printing (print requests, bridge).
 * Reads the rows SalesApi stores: tickets {status open|checked_out|deleted|merged, name, token_no,
 * order_type, table_no, waiter_name, source, order_note, cart{items[{product_id, name, variant_name, qty,
 * price, note}]}, total, created_at} and sales {memo_no, sale_date, order_type, table_no, token_no, note,
 * seller_name, customer_name, customer_mobile, customer_address, total, due, payment_method, status,
 * ticket_id, items[]}. It adds its own fields to them: on tickets kitchen_done 0|1, kitchen_done_at,
 * cooked [item indices], cooked_at {index: time}; on tickets and sales prep_status, rider_id, rider_name.
 * Its own rows: reservations {customer_name, mobile, table_no, guests, reserve_date, reserve_time, note,
 * status booked|done|cancelled}, table_flags {table_no, status cleaning}, kitchen_log (a copy of a ticket
 * when it is marked done, so the timing report keeps it after checkout), print_requests {kind kot,
 * sale_id, text, receipt, is_auto, status pending|done|skipped|failed}. The receipt settings live on the
 * shop row under the names profile and bootstrap serve (header_note, logo_size, print_footer, ...).
 * A print bridge is a device that polls bridge_poll with a session token of the shop as its
 * X-Bridge-Token (no endpoint of the app hands out another kind); bridge_status counts a shop whose
 * bridge polled within the last minute as having an active bridge.
 */
package com.talvivia.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static com.talvivia.stub.ApiStub.owner;
import static com.talvivia.stub.ApiStub.perm;
import static com.talvivia.stub.ApiStub.row;
import static com.talvivia.stub.Figures.r2;
import static com.talvivia.stub.Figures.str;
import static com.talvivia.stub.Figures.time;

final class KitchenApi {
    private KitchenApi() {}

    static final List<String> TAKEAWAY = Arrays.asList("pending", "preparing", "ready", "picked_up", "completed");
    static final List<String> DELIVERY = Arrays.asList("pending", "preparing", "ready", "assigned", "picked_up",
            "out_for_delivery", "delivered");
    /** Last bridge poll per shop (epoch ms). */
    static final Map<Long, Long> lastPoll = new HashMap<>();

    static void register(ApiStub s) {
        s.on("kitchen_tickets", KitchenApi::kitchenTickets);
        s.on("kitchen_item_done", KitchenApi::itemDone);
        s.on("kitchen_done", KitchenApi::kitchenDone);
        s.on("kitchen_analytics", KitchenApi::analytics);
        s.on("floor", KitchenApi::floor);
        s.on("table_status", KitchenApi::tableStatus);
        s.on("reservations", KitchenApi::reservations);
        s.on("reservation_save", KitchenApi::reservationSave);
        s.on("order_status", KitchenApi::orderStatus);
        s.on("delivery_orders", KitchenApi::deliveryOrders);
        s.on("print_settings_save", KitchenApi::printSettingsSave);
        s.on("bridge_status", KitchenApi::bridgeStatus);
        s.on("print_request", KitchenApi::printRequest);
        s.on("bridge_poll", ApiStub.PUBLIC, KitchenApi::bridgePoll);
    }

    // ---------- shared ----------

    static JSONObject ticket(ApiStub.Req r, long id) throws ApiStub.Fail { return row(r, "tickets", id, "ticket"); }

    /** A ticket still on the floor: not checked out, cancelled or deleted. */
    static boolean open(JSONObject t) {
        String st = t.optString("status", "");
        return st.isEmpty() || "open".equals(st);
    }

    /** The ticket's lines: cart.items, a cart array, or items. */
    static JSONArray lines(JSONObject t) {
        JSONObject cart = t.optJSONObject("cart");
        JSONArray a = cart != null ? cart.optJSONArray("items") : t.optJSONArray("cart");
        if (a == null) a = t.optJSONArray("items");
        return a == null ? new JSONArray() : a;
    }

    static double total(JSONObject t) {
        if (t.has("total") && !t.isNull("total")) return t.optDouble("total", 0);
        double sum = 0;
        JSONArray a = lines(t);
        for (int i = 0; i < a.length(); i++) sum += a.optJSONObject(i).optDouble("qty", 0) * a.optJSONObject(i).optDouble("price", 0);
        return r2(sum);
    }

    static long minutesBetween(String from, String to) {
        LocalDateTime a = time(from), b = time(to);
        return a == null || b == null ? -1 : Math.max(0, Duration.between(a, b).toMinutes());
    }

    static String normType(String t) {
        t = t == null ? "" : t.trim().toLowerCase().replace('-', '_');
        return "dine in".equals(t) || "dinein".equals(t) ? "dine_in" : t;
    }

    static LocalDate date(String s, String what) throws ApiStub.Fail {
        try { return LocalDate.parse(s.trim()); } catch (Exception e) { throw new ApiStub.Fail(what + " must be YYYY-MM-DD"); }
    }

    // ---------- kitchen ----------

    static JSONObject kitchenTickets(ApiStub.Req r) throws Exception {
        perm(r, "kitchen");
        JSONArray out = new JSONArray();
        String now = Store.now();
        for (JSONObject t : r.store.rows(r.shopId(), "tickets")) {
            if (!open(t)) continue;
            JSONArray items = new JSONArray(), src = lines(t);
            for (int i = 0; i < src.length(); i++) {
                JSONObject l = src.optJSONObject(i);
                String name = str(l, "name");
                if (!str(l, "variant_name").isEmpty() && !name.contains(str(l, "variant_name"))) name += " (" + str(l, "variant_name") + ")";
                items.put(new JSONObject().put("name", name).put("qty", l.optDouble("qty", 0)).put("note", str(l, "note"))
                        .put("voided", l.optBoolean("voided", false)));
            }
            String end = t.optInt("kitchen_done", 0) == 1 ? t.optString("kitchen_done_at", now) : now;
            out.put(new JSONObject().put("id", t.optLong("id")).put("kitchen_done", t.optInt("kitchen_done", 0))
                    .put("is_addition", false).put("addition_id", 0).put("token_no", t.optInt("token_no", 0))
                    .put("name", str(t, "name")).put("elapsed_min", minutesBetween(t.optString("created_at"), end))
                    .put("created_at", t.optString("created_at")).put("order_type", str(t, "order_type"))
                    .put("table_no", str(t, "table_no")).put("waiter_name", str(t, "waiter_name"))
                    .put("source", str(t, "source")).put("order_note", str(t, "order_note")).put("items", items)
                    .put("voided_items", new JSONArray()).put("cooked", cooked(t)));
        }
        return new JSONObject().put("items", out);
    }

    static JSONArray cooked(JSONObject t) {
        JSONArray c = t.optJSONArray("cooked");
        return c == null ? new JSONArray() : c;
    }

    static JSONObject itemDone(ApiStub.Req r) throws Exception {
        perm(r, "kitchen");
        JSONObject t = ticket(r, r.num("ticket_id"));
        int idx = (int) r.num("item_index");
        if (idx < 0 || idx >= lines(t).length()) throw new ApiStub.Fail("item_index out of range");
        boolean done = r.num("done") == 1;
        JSONArray now = new JSONArray();
        JSONArray was = cooked(t);
        for (int i = 0; i < was.length(); i++) if (was.optInt(i) != idx) now.put(was.optInt(i));
        JSONObject at = t.optJSONObject("cooked_at") == null ? new JSONObject() : t.getJSONObject("cooked_at");
        if (done) { now.put(idx); at.put(String.valueOf(idx), Store.now()); } else at.remove(String.valueOf(idx));
        t.put("cooked", now).put("cooked_at", at).put("updated_at", Store.now());
        return new JSONObject().put("ticket_id", t.optLong("id")).put("cooked", now);
    }

    static JSONObject kitchenDone(ApiStub.Req r) throws Exception {
        perm(r, "kitchen");
        JSONObject t = ticket(r, r.num("ticket_id"));
        boolean done = r.num("done") == 1;
        t.put("kitchen_done", done ? 1 : 0).put("updated_at", Store.now());
        List<JSONObject> log = r.store.rows(r.shopId(), "kitchen_log");
        log.removeIf(x -> x.optLong("id") == t.optLong("id"));
        if (done) {
            t.put("kitchen_done_at", Store.now());
            log.add(new JSONObject(t.toString()));
        } else {
            t.remove("kitchen_done_at");
        }
        return null;
    }

    /** KOT count, average prep minutes by item and category, and busiest hours, from ticket times. */
    static JSONObject analytics(ApiStub.Req r) throws Exception {
        perm(r, "kitchen_analytics");
        String from = date(r.str("from"), "from").toString(), to = date(r.str("to"), "to").toString();
        if (from.compareTo(to) > 0) throw new ApiStub.Fail("from is after to");
        Map<Long, JSONObject> kots = new LinkedHashMap<>();
        for (JSONObject t : r.store.rows(r.shopId(), "tickets")) kots.put(t.optLong("id"), t);
        for (JSONObject t : r.store.rows(r.shopId(), "kitchen_log")) kots.putIfAbsent(t.optLong("id"), t);
        Map<String, String> category = new HashMap<>();
        for (JSONObject p : r.store.rows(r.shopId(), "products")) category.put(String.valueOf(p.optLong("id")), str(p, "category"));
        Map<String, double[]> byItem = new TreeMap<>(), byCat = new TreeMap<>();
        Map<Integer, Integer> hours = new TreeMap<>();
        int total = 0;
        for (JSONObject t : kots.values()) {
            String created = t.optString("created_at", "");
            if (created.length() < 10 || created.substring(0, 10).compareTo(from) < 0 || created.substring(0, 10).compareTo(to) > 0) continue;
            total++;
            LocalDateTime ct = time(created);
            if (ct != null) hours.merge(ct.getHour(), 1, Integer::sum);
            JSONArray ls = lines(t);
            JSONObject at = t.optJSONObject("cooked_at");
            for (int i = 0; i < ls.length(); i++) {
                JSONObject l = ls.optJSONObject(i);
                String end = at != null && at.has(String.valueOf(i)) ? at.optString(String.valueOf(i))
                        : t.optInt("kitchen_done", 0) == 1 ? t.optString("kitchen_done_at", "") : "";
                long min = end.isEmpty() ? -1 : minutesBetween(created, end);
                if (min < 0) continue;
                add(byItem, str(l, "name"), min);
                String cat = category.getOrDefault(String.valueOf(l.optLong("product_id")), "");
                if (!cat.isEmpty()) add(byCat, cat, min);
            }
        }
        List<Map.Entry<Integer, Integer>> busiest = new ArrayList<>(hours.entrySet());
        busiest.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray bh = new JSONArray();
        for (Map.Entry<Integer, Integer> e : busiest) bh.put(new JSONObject().put("hour", e.getKey()).put("kot_count", e.getValue()));
        return new JSONObject().put("from", from).put("to", to).put("total_kots", total)
                .put("avg_prep_minutes_by_item", rows(byItem, "name")).put("by_category", rows(byCat, "category"))
                .put("busiest_hours", bh);
    }

    static void add(Map<String, double[]> m, String key, long minutes) {
        double[] v = m.computeIfAbsent(key, k -> new double[2]);
        v[0] += minutes;
        v[1]++;
    }

    static JSONArray rows(Map<String, double[]> m, String key) throws Exception {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, double[]> e : m.entrySet())
            a.put(new JSONObject().put(key, e.getKey()).put("kot_count", (int) e.getValue()[1])
                    .put("total_minutes", e.getValue()[0])
                    .put("avg_minutes", r2(e.getValue()[0] / e.getValue()[1])));
        return a;
    }

    // ---------- floor, tables ----------

    static JSONObject floor(ApiStub.Req r) throws Exception {
        perm(r, "sales");
        JSONObject rest = r.shop().optJSONObject("restaurant");
        JSONArray conf = rest == null ? null : rest.optJSONArray("tables");
        Map<String, JSONObject> tables = new LinkedHashMap<>();
        for (int i = 0; conf != null && i < conf.length(); i++) {
            String no = conf.optString(i, "").trim();
            if (!no.isEmpty()) tables.put(no, new JSONObject().put("table_no", no).put("status", "free"));
        }
        String today = Store.today(), hm = Store.now().substring(11, 16);
        for (JSONObject b : r.store.rows(r.shopId(), "reservations")) {
            JSONObject t = tables.get(str(b, "table_no"));
            if (t == null || !"booked".equals(b.optString("status")) || !today.equals(b.optString("reserve_date"))
                    || b.optString("reserve_time").compareTo(hm) < 0) continue;
            String next = t.optString("next_reservation_time", "");
            if (next.isEmpty() || b.optString("reserve_time").compareTo(next) < 0)
                t.put("status", "reserved").put("next_reservation_time", b.optString("reserve_time"));
        }
        for (JSONObject f : r.store.rows(r.shopId(), "table_flags")) {
            JSONObject t = tables.get(f.optString("table_no"));
            if (t != null && "cleaning".equals(f.optString("status"))) t.put("status", "cleaning");
        }
        String now = Store.now();
        for (JSONObject k : r.store.rows(r.shopId(), "tickets")) {
            String no = str(k, "table_no");
            if (!open(k) || no.isEmpty() || !"dine_in".equals(normType(k.optString("order_type")))) continue;
            JSONObject t = tables.computeIfAbsent(no, n -> new JSONObject());
            t.put("table_no", no).put("status", "busy").put("ticket_id", k.optLong("id")).put("token_no", k.optInt("token_no", 0))
                    .put("total", total(k)).put("waiter_name", str(k, "waiter_name"))
                    .put("elapsed_min", minutesBetween(k.optString("created_at"), now));
        }
        JSONArray out = new JSONArray();
        for (JSONObject t : tables.values()) out.put(t);
        return new JSONObject().put("tables", out);
    }

    static JSONObject tableStatus(ApiStub.Req r) throws Exception {
        perm(r, "sales");
        String no = r.str("table_no").trim(), st = r.str("status");
        if (no.isEmpty()) throw new ApiStub.Fail("table_no is required");
        if (!"cleaning".equals(st) && !"free".equals(st)) throw new ApiStub.Fail("status must be cleaning or free");
        List<JSONObject> flags = r.store.rows(r.shopId(), "table_flags");
        flags.removeIf(f -> no.equals(f.optString("table_no")));
        if ("cleaning".equals(st)) r.store.insert(r.shopId(), "table_flags", new JSONObject().put("table_no", no).put("status", st));
        return new JSONObject().put("table_no", no).put("status", st);
    }

    // ---------- reservations ----------

    static JSONObject reservations(ApiStub.Req r) throws Exception {
        perm(r, "reservations");
        String day = date(r.str("date"), "date").toString();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : r.store.rows(r.shopId(), "reservations")) if (day.equals(b.optString("reserve_date"))) list.add(b);
        list.sort((a, b) -> a.optString("reserve_time").compareTo(b.optString("reserve_time")));
        return new JSONObject().put("date", day).put("items", Store.array(list));
    }

    static JSONObject reservationSave(ApiStub.Req r) throws Exception {
        perm(r, "reservations");
        if (r.num("id") > 0) {
            JSONObject b = row(r, "reservations", r.num("id"), "reservation");
            String st = r.str("status");
            if (!Arrays.asList("booked", "done", "cancelled").contains(st)) throw new ApiStub.Fail("status must be booked, done or cancelled");
            if (!"booked".equals(b.optString("status"))) throw new ApiStub.Fail(409, "reservation is already " + b.optString("status"), "CONFLICT");
            b.put("status", st).put("updated_at", Store.now());
            return new JSONObject().put("id", b.optLong("id")).put("status", st);
        }
        String cust = r.str("customer_name").trim(), table = r.str("table_no").trim(), time = r.str("reserve_time").trim();
        if (cust.isEmpty() || table.isEmpty()) throw new ApiStub.Fail("customer and table are required");
        String day = date(r.str("reserve_date"), "reserve_date").toString();
        if (!time.matches("([01]\\d|2[0-3]):[0-5]\\d")) throw new ApiStub.Fail("reserve_time must be HH:MM");
        JSONObject b = r.store.insert(r.shopId(), "reservations", new JSONObject().put("customer_name", cust)
                .put("mobile", r.str("mobile").trim()).put("table_no", table).put("guests", Math.max(1, r.num("guests")))
                .put("reserve_date", day).put("reserve_time", time).put("note", r.str("note").trim()).put("status", "booked"));
        return new JSONObject().put("id", b.optLong("id"));
    }

    // ---------- orders ----------

    static JSONObject orderStatus(ApiStub.Req r) throws Exception {
        perm(r, "sales");
        boolean sale = "sale".equals(r.str("ref_type"));
        JSONObject row = row(r, sale ? "sales" : "tickets", r.num("ref_id"), sale ? "sale" : "ticket");
        String type = normType(row.optString("order_type"));
        List<String> flow = "delivery".equals(type) ? DELIVERY : "takeaway".equals(type) ? TAKEAWAY : null;
        if (flow == null) throw new ApiStub.Fail("status is tracked only for takeaway and delivery orders");
        String from = row.optString("prep_status", "pending"), to = r.str("to_status");
        int a = flow.indexOf(from.isEmpty() ? "pending" : from), b = flow.indexOf(to);
        boolean ok = "cancelled".equals(to) ? "delivery".equals(type) && a >= 0 && a < flow.size() - 1 : a >= 0 && b == a + 1;
        if (!ok) throw new ApiStub.Fail("cannot move from " + from + " to " + to);
        row.put("prep_status", to).put("updated_at", Store.now());
        if (r.num("rider_id") > 0) {
            JSONObject rider = row(r, "riders", r.num("rider_id"), "rider");
            row.put("rider_id", rider.optLong("id")).put("rider_name", str(rider, "name"));
        }
        return new JSONObject().put("ref_type", sale ? "sale" : "ticket").put("ref_id", row.optLong("id")).put("prep_status", to);
    }

    /** Delivery sales (SalesApi's rows), newest first, with the instructions of the ticket they came from. */
    static JSONObject deliveryOrders(ApiStub.Req r) throws Exception {
        perm(r, "sales");
        JSONArray out = new JSONArray();
        List<JSONObject> sales = r.store.rows(r.shopId(), "sales");
        for (int i = sales.size() - 1; i >= 0; i--) {
            JSONObject s = sales.get(i);
            if (!"delivery".equals(normType(s.optString("order_type"))) || "cancelled".equals(s.optString("status"))) continue;
            JSONObject tk = s.optLong("ticket_id") > 0 ? r.store.find(r.shopId(), "tickets", s.optLong("ticket_id")) : null;
            JSONObject o = new JSONObject().put("id", s.optLong("id")).put("order_type", "delivery")
                    .put("created_at", s.optString("created_at")).put("total", s.optDouble("total", 0))
                    .put("due", s.optDouble("due", 0)).put("payment_method", str(s, "payment_method"))
                    .put("token_no", s.optInt("token_no", 0)).put("prep_status", s.optString("prep_status", "pending"))
                    .put("rider_name", str(s, "rider_name")).put("items", s.optJSONArray("items") == null ? new JSONArray() : s.getJSONArray("items"))
                    .put("order_note", str(s, "note"));
            o.put("customer_name", str(s, "customer_name")).put("customer_phone", str(s, "customer_mobile"))
                    .put("address", str(s, "customer_address")).put("instructions", tk == null ? "" : str(tk, "instructions"));
            o.put("delivery_charge", s.optDouble("delivery_charge", tk == null ? 0 : tk.optDouble("delivery_charge", 0)));
            out.put(o);
        }
        return new JSONObject().put("orders", out);
    }

    // ---------- receipt print settings ----------

    static final String[][] PRINT_KEYS = {
            {"receipt_header_note", "header_note"}, {"receipt_note", "receipt_note"}, {"receipt_show_logo", "show_logo"},
            {"receipt_show_address", "show_address"}, {"receipt_show_mobile", "show_mobile"}, {"receipt_logo_size", "logo_size"},
            {"receipt_logo_width", "logo_width"}, {"receipt_qr_size", "qr_size"}, {"receipt_qr_width", "qr_width"},
            {"receipt_shop_name_size", "shop_name_size"}, {"receipt_shop_name_px", "shop_name_px"},
            {"receipt_qr_enabled", "receipt_qr_enabled"}, {"receipt_qr_content", "receipt_qr_content"},
            {"receipt_qr_custom", "receipt_qr_custom"}, {"shop_name", "name"}, {"shop_mobile", "mobile"},
            {"shop_address", "address"}, {"print_footer", "print_footer"}, {"kitchen_copy", "kitchen_copy"},
            {"receipt_format", "receipt_format"}, {"receipt_template", "receipt_template"}};
    static final List<String> SIZES = Arrays.asList("small", "medium", "large", "custom");

    /** Saves the receipt settings onto the shop (the names profile and bootstrap serve) and echoes them. */
    static JSONObject printSettingsSave(ApiStub.Req r) throws Exception {
        owner(r);
        if (r.str("shop_name").trim().isEmpty()) throw new ApiStub.Fail("shop name is required");
        for (String k : new String[]{"receipt_logo_size", "receipt_qr_size", "receipt_shop_name_size"})
            if (!r.str(k).isEmpty() && !SIZES.contains(r.str(k))) throw new ApiStub.Fail(k + " must be small, medium, large or custom");
        JSONObject shop = r.shop();
        clampOrDrop(r, shop, "receipt_logo_size", "receipt_logo_width", "logo_width", 40, 576);
        clampOrDrop(r, shop, "receipt_qr_size", "receipt_qr_width", "qr_width", 60, 280);
        clampOrDrop(r, shop, "receipt_shop_name_size", "receipt_shop_name_px", "shop_name_px", 12, 48);
        for (String[] k : PRINT_KEYS) {
            if (!r.body.has(k[0]) || k[1].endsWith("_width") || k[1].equals("shop_name_px")) continue;
            Object v = r.body.get(k[0]);
            shop.put(k[1], v instanceof String ? ((String) v).trim() : v);
        }
        JSONObject out = new JSONObject();
        for (String[] k : PRINT_KEYS) {
            boolean number = k[1].matches(".*(_width|_px|show_.*|_enabled|kitchen_copy|receipt_template)");
            out.put(k[0], shop.has(k[1]) && !shop.isNull(k[1]) ? shop.get(k[1]) : number ? JSONObject.NULL : "");
        }
        return out;
    }

    static void clampOrDrop(ApiStub.Req r, JSONObject shop, String sizeKey, String key, String field, int min, int max) throws Exception {
        if ("custom".equals(r.str(sizeKey)) && r.body.has(key)) shop.put(field, Math.max(min, Math.min(max, (int) r.num(key))));
        else if (r.body.has(sizeKey)) shop.remove(field);
    }

    // ---------- print requests and the bridge ----------

    static JSONObject bridgeStatus(ApiStub.Req r) throws Exception {
        Long at = lastPoll.get(r.shopId());
        return new JSONObject().put("has_active_bridge", at != null && System.currentTimeMillis() - at < 60_000);
    }

    /** Queues a KOT of a stored sale for the shop's print bridge. */
    static JSONObject printRequest(ApiStub.Req r) throws Exception {
        perm(r, "sales");
        String kind = r.str("kind");
        if (!"kot".equals(kind)) throw new ApiStub.Fail("kind must be kot");
        JSONObject sale = row(r, "sales", r.num("sale_id"), "sale");
        JSONObject shop = r.shop();
        JSONObject sx = new JSONObject().put("id", sale.optLong("id")).put("memo_no", sale.opt("memo_no") == null ? sale.optLong("id") : sale.get("memo_no"))
                .put("order_type", str(sale, "order_type")).put("token_no", sale.optInt("token_no", 0))
                .put("table_no", str(sale, "table_no")).put("waiter_name", str(sale, "seller_name"))
                .put("date", str(sale, "sale_date")).put("note", str(sale, "note")).put("total", sale.optDouble("total", 0));
        JSONArray items = new JSONArray(), src = sale.optJSONArray("items");
        StringBuilder text = new StringBuilder(str(shop, "name")).append("\nKOT #").append(sx.get("memo_no")).append('\n');
        for (int i = 0; src != null && i < src.length(); i++) {
            JSONObject l = src.getJSONObject(i);
            items.put(new JSONObject().put("name", str(l, "name")).put("qty", l.optDouble("qty", 0)).put("price", l.optDouble("price", 0)));
            text.append(str(l, "name")).append("  x").append(l.optDouble("qty", 0)).append('\n');
        }
        JSONObject receipt = new JSONObject().put("shop", new JSONObject().put("name", str(shop, "name"))
                .put("mobile", str(shop, "mobile")).put("address", str(shop, "address"))).put("sale", sx).put("items", items);
        JSONObject req = r.store.insert(r.shopId(), "print_requests", new JSONObject().put("kind", kind)
                .put("sale_id", sale.optLong("id")).put("ticket_id", sale.optLong("ticket_id", 0)).put("is_auto", false)
                .put("text", text.toString()).put("receipt", receipt).put("status", "pending").put("by_user", r.session.userId));
        return new JSONObject().put("id", req.optLong("id")).put("status", "pending");
    }

    /** The bridge's form protocol: action=poll hands out the oldest waiting request; done|skipped|failed acks one. */
    static Object bridgePoll(ApiStub.Req r) throws Exception {
        Store.Session s = r.store.session(r.headers.getOrDefault("x-bridge-token", "").trim());
        if (s == null) return raw(401, ApiStub.envelopeError("unknown bridge token", "UNAUTHORIZED"));
        if (!r.store.isPaid(s.shopId)) return raw(403, ApiStub.envelopeError("subscription expired", "SUBSCRIPTION_EXPIRED"));
        lastPoll.put(s.shopId, System.currentTimeMillis());
        String action = r.str("action");
        List<JSONObject> reqs = r.store.rows(s.shopId, "print_requests");
        if ("poll".equals(action)) {
            for (JSONObject q : reqs) {
                if (!"pending".equals(q.optString("status"))) continue;
                q.put("offered_at", Store.now());
                return raw(200, new JSONObject().put("ok", true).put("request", new JSONObject(q.toString())));
            }
            return raw(200, new JSONObject().put("ok", true).put("request", JSONObject.NULL));
        }
        if (!Arrays.asList("done", "skipped", "failed").contains(action))
            return raw(422, ApiStub.envelopeError("unknown action", "INVALID"));
        JSONObject q = r.store.find(s.shopId, "print_requests", r.num("id"));
        if (q == null) return raw(404, ApiStub.envelopeError("request not found", "NOT_FOUND"));
        q.put("status", action).put("acked_at", Store.now());
        return raw(200, new JSONObject().put("ok", true).put("id", q.optLong("id")).put("status", action));
    }

    static ApiStub.Raw raw(int status, JSONObject body) {
        return new ApiStub.Raw(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8), null);
    }
}
