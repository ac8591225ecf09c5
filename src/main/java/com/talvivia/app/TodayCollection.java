/*
 * Parses the day's collection JSON, from the API or from the cached string, into read-only totals
 * and three row lists: amounts per payment method, individual payments and cash sales. fromJson
 * treats missing keys as empty strings and zeros, and the nested constructors turn null strings
 * into empty ones, so the screen never checks for null. isToday keeps a cached payload from
 * another day off screen, and hasOtherMethods decides whether a separate grand total is worth
 * showing. refreshCache fetches the payload in the background and stores the raw text that
 * fromCache later parses.
 */
package com.talvivia.app;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Immutable model of the "today's collection" payload
 * (today_collection.php). This is purely a data holder + parser.
 *
 * Shape:
 *   { date, total_cash, total_all, count,
 *     by_method:  [{method, amount}],
 *     payments:   [{id, customer_id, customer_name, amount, method, time, created_at}],
 *     cash_sales: [{sale_id, memo_no, time, customer_name, amount}],
 *     cash_sales_total, due_total, cash_sales_count }
 *
 * Offline, the raw JSON is cached (Prefs) with this same contract.
 */
public final class TodayCollection {

    public final String date;          // YYYY-MM-DD of the payload
    public final double totalCash;
    public final double totalAll;
    /**
     * Read from the payload's count key, or set to the number of parsed payments when that key is
     * absent.
     */
    public final int count;
    public final List<MethodRow> byMethod;
    public final List<Payment> payments;
    public final double cashSalesTotal;
    public final double dueTotal;
    public final int cashSalesCount;
    public final List<CashSale> cashSales;
    /** True if the payload carried a cash_sales block. */
    public final boolean hasCashSales;

    private TodayCollection(String date, double totalCash, double totalAll, int count,
                            List<MethodRow> byMethod, List<Payment> payments,
                            double cashSalesTotal, double dueTotal, int cashSalesCount,
                            List<CashSale> cashSales, boolean hasCashSales) {
        // Null becomes empty, so isToday can compare strings without a null check.
        this.date = date == null ? "" : date;
        this.totalCash = totalCash;
        this.totalAll = totalAll;
        this.count = count;
        this.byMethod = byMethod;
        this.payments = payments;
        this.cashSalesTotal = cashSalesTotal;
        this.dueTotal = dueTotal;
        this.cashSalesCount = cashSalesCount;
        this.cashSales = cashSales;
        this.hasCashSales = hasCashSales;
    }

    public static final class MethodRow {
        public final String method;
        public final double amount;
        MethodRow(String method, double amount) {
            this.method = method == null ? "" : method;
            this.amount = amount;
        }
    }

    public static final class Payment {
        public final long id;
        public final long customerId;
        public final String customerName;
        public final double amount;
        public final String method;
        /** HH:MM of the payment. */
        public final String time;
        /** Full timestamp; empty when absent from the payload. */
        public final String createdAt;

        Payment(long id, long customerId, String customerName, double amount,
                String method, String time, String createdAt) {
            this.id = id;
            this.customerId = customerId;
            this.customerName = customerName == null ? "" : customerName;
            this.amount = amount;
            this.method = method == null ? "" : method;
            this.time = time == null ? "" : time;
            this.createdAt = createdAt == null ? "" : createdAt;
        }
    }

    /** A cash-sale entry — tap opens ReceiptActivity. Memo number falls back to the sale id. */
    public static final class CashSale {
        public final long saleId;
        public final long memoNo;
        public final String time;
        public final String customerName;
        public final double amount;

        CashSale(long saleId, long memoNo, String time, String customerName, double amount) {
            this.saleId = saleId;
            // A memo number of 0 or less falls back to the sale id; e.g. memo 0 with sale 42 is
            // shown as 42.
            this.memoNo = memoNo > 0 ? memoNo : saleId;
            this.time = time == null ? "" : time;
            this.customerName = customerName == null ? "" : customerName;
            this.amount = amount;
        }
    }

    /** Parses the API/cache JSON. Null on null input. */
    public static TodayCollection fromJson(JSONObject o) {
        if (o == null) return null;

        List<MethodRow> by = new ArrayList<>();
        JSONArray bm = o.optJSONArray("by_method");
        if (bm != null) {
            for (int i = 0; i < bm.length(); i++) {
                JSONObject r = bm.optJSONObject(i);
                // Entries that are not objects are skipped, here and in the two lists below.
                if (r == null) continue;
                by.add(new MethodRow(
                    r.optString("method", ""),
                    r.optDouble("amount", 0)
                ));
            }
        }

        List<Payment> pays = new ArrayList<>();
        JSONArray p = o.optJSONArray("payments");
        if (p != null) {
            for (int i = 0; i < p.length(); i++) {
                JSONObject r = p.optJSONObject(i);
                if (r == null) continue;
                // Without `time`, derive HH:MM from created_at ("YYYY-MM-DD HH:MM:SS").
                String time = r.optString("time", "");
                if (time.isEmpty()) {
                    String created = r.optString("created_at", "");
                    // In "YYYY-MM-DD HH:MM:SS", characters 11 to 15 are HH:MM; a shorter string
                    // leaves time empty.
                    if (created.length() >= 16) time = created.substring(11, 16);
                }
                pays.add(new Payment(
                    r.optLong("id", 0),
                    r.optLong("customer_id", 0),
                    r.optString("customer_name", ""),
                    r.optDouble("amount", 0),
                    r.optString("method", ""),
                    time,
                    r.optString("created_at", "")
                ));
            }
        }

        List<CashSale> sales = new ArrayList<>();
        JSONArray cs = o.optJSONArray("cash_sales");
        if (cs != null) {
            for (int i = 0; i < cs.length(); i++) {
                JSONObject r = cs.optJSONObject(i);
                if (r == null) continue;
                sales.add(new CashSale(
                    r.optLong("sale_id", 0),
                    r.optLong("memo_no", 0),
                    r.optString("time", ""),
                    r.optString("customer_name", ""),
                    r.optDouble("amount", 0)
                ));
            }
        }

        // hasCashSales depends only on whether the cash_sales key exists, so an empty cash_sales
        // array still gives true. The two counts fall back to the parsed list sizes when their
        // keys are missing.
        return new TodayCollection(
            o.optString("date", ""),
            o.optDouble("total_cash", 0),
            o.optDouble("total_all", 0),
            o.optInt("count", pays.size()),
            by, pays,
            o.optDouble("cash_sales_total", 0),
            o.optDouble("due_total", 0),
            o.optInt("cash_sales_count", sales.size()),
            sales,
            o.has("cash_sales")
        );
    }

    /** Parses a cached payload string; null if absent/corrupt. */
    public static TodayCollection fromCache(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        // Any parse error, including text that is not a JSON object, yields null, so callers treat
        // a corrupt cache the same as no cache.
        try { return fromJson(new JSONObject(raw)); } catch (Throwable t) { return null; }
    }

    /**
     * True only when this payload's date equals the given day, so a stale
     * payload never renders under a "today" label.
     */
    public boolean isToday(String todayYmd) {
        // Exact string match: an empty or differently formatted date never counts as today.
        return todayYmd != null && todayYmd.equals(date);
    }

    /** True if any method other than cash contributed. */
    public boolean hasOtherMethods() {
        // The 0.005 tolerance ignores rounding noise; e.g. a total of 100 against cash of 100.004
        // gives false, and against cash of 95 gives true.
        return Math.abs(totalAll - totalCash) > 0.005;
    }

    /** Local calendar day ("YYYY-MM-DD") in the system zone. */
    public static String todayYmd() {
        // Locale.US keeps the digits ASCII so the result compares cleanly with the payload date;
        // the device's default time zone decides where the day starts.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Fire-and-forget refresh of the offline cache: GET today_collection.php
     * and, on success, persist the raw JSON via Prefs. Errors are ignored.
     */
    public static void refreshCache(android.content.Context ctx) {
        if (ctx == null) return;
        // The application context outlives any activity, so the callback holds no screen that may
        // already have closed.
        final android.content.Context app = ctx.getApplicationContext();
        ApiClient.get(app, "today_collection.php", new ApiClient.Cb() {
            @Override public void onOk(org.json.JSONObject d) {
                Prefs.saveTodayCollectionCache(app, d.toString());
            }
            // A failed fetch leaves the previously cached payload as it was.
            @Override public void onErr(String e) { /* keep last cache */ }
        });
    }
}
