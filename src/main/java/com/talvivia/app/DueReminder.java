/*
 * Turns a customer's due statement, parsed from JSON, into Bengali or English text: a short SMS
 * body, a full memo-by-memo breakdown, and a pre-filled WhatsApp share link built from a
 * normalised mobile number. All money goes through money, and moneyL and digits swap ASCII digits
 * for Bengali ones when the bn flag is set, so every text path shares one number format. The
 * second half handles dated reminder rows. They are parsed from JSON, sorted into overdue, today
 * and upcoming buckets by comparing YYYY-MM-DD strings, and turned into alarm times.
 * shouldSchedule and fireTimeMillis decide when an alarm is set, while isFireable and
 * notificationText decide at firing time whether to show a notice and what it says.
 */
package com.talvivia.app;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Due-reminder helpers — the customer statement (প্রাপ্য বিবরণী).
 *
 * Pure logic on plain objects: no UI and no network access. The
 * {@code fromJson} builders tolerate missing fields.
 */
public final class DueReminder {

    // Scheduled-reminder firing policy: fire at 09:00 device-local on the
    // reminder date.
    public static final int REMIND_HOUR = 9;
    /**
     * Together with REMIND_HOUR this is the time of day that both fireTimeMillis and
     * shouldSchedule pass to triggerMillis, so changing either value moves every scheduled alarm.
     */
    public static final int REMIND_MINUTE = 0;

    // Reminder buckets.
    public static final String BUCKET_OVERDUE = "overdue";
    /**
     * These strings are the only values bucket returns, and isFireable and notificationText
     * compare against them with equals, so the three must stay distinct.
     */
    public static final String BUCKET_TODAY = "today";
    public static final String BUCKET_UPCOMING = "upcoming";

    /**
     * The private constructor means the class is used only through its static helpers and nested
     * holder types.
     */
    private DueReminder() {}

    // ----------------------------------------------------------------
    // Model — immutable holders parsed from a statement
    // (a statement has NO id).
    // ----------------------------------------------------------------

    /** A single item line inside a memo. */
    public static final class Item {
        public final String name;
        public final double qty;
        public final double price;
        /**
         * lineTotal is stored as read and is not recomputed from qty times price; appendItems
         * prints this value.
         */
        public final double lineTotal;

        Item(String name, double qty, double price, double lineTotal) {
            // A null name becomes empty so appendItems never prints the text null, which is what
            // StringBuilder appends for a null String.
            this.name = name == null ? "" : name;
            this.qty = qty;
            this.price = price;
            this.lineTotal = lineTotal;
        }
    }

    /** One memo, carrying its own total, paid and due amounts. */
    public static final class Line {
        public final long saleId;
        public final long memoNo;
        public final String date;
        public final double total;
        public final double paid;
        public final double due;
        public final List<Item> items;

        Line(long saleId, long memo, String date, double total, double paid,
             double due, List<Item> items) {
            // Example: sale_id 42 with memo_no missing (parsed as 0) gives memoNo 42, and a
            // negative memo_no falls back the same way.
            this.saleId = saleId;
            // Fall back to the sale id when memo_no is missing.
            this.memoNo = memo > 0 ? memo : saleId;
            this.date = date == null ? "" : date;
            this.total = total;
            this.paid = paid;
            this.due = due;
            // A null item list is replaced by an empty one so appendItems can always iterate
            // without a null check.
            this.items = items == null ? new ArrayList<Item>() : items;
        }
    }

    /** The full statement payload for one customer. */
    public static final class Statement {
        public final String shopName;
        public final String shopMobile;
        public final String customerName;
        public final String customerMobile;
        public final double totalDue;
        public final String generatedAt;
        public final List<Line> lines;

        Statement(String shopName, String shopMobile, String customerName,
                  String customerMobile, double totalDue, String generatedAt,
                  List<Line> lines) {
            // Every string defaults to empty, which lets hasMobile, smsBody and fullText call
            // trim() and concatenate without null checks.
            this.shopName = shopName == null ? "" : shopName;
            this.shopMobile = shopMobile == null ? "" : shopMobile;
            this.customerName = customerName == null ? "" : customerName;
            this.customerMobile = customerMobile == null ? "" : customerMobile;
            this.totalDue = totalDue;
            this.generatedAt = generatedAt == null ? "" : generatedAt;
            this.lines = lines == null ? new ArrayList<Line>() : lines;
        }

        /** True when the customer has a non-blank mobile number. */
        public boolean hasMobile() {
            // Only blankness is tested, so any non-blank text returns true; whatsAppUrl separately
            // runs normalizeBdMobile before building a link.
            return !customerMobile.trim().isEmpty();
        }
    }

    /**
     * Parse a statement object ({@code {shop_name,…,lines:[…]}}) into a
     * {@link Statement}. Missing/garbled fields degrade to safe defaults.
     */
    public static Statement fromJson(JSONObject d) {
        // A null payload yields an empty statement rather than null, so callers can render it
        // directly.
        if (d == null) {
            return new Statement("", "", "", "", 0, "", new ArrayList<Line>());
        }
        List<Line> lines = new ArrayList<Line>();
        // optJSONArray and optJSONObject return null for a missing key or for a value of another
        // type, so a garbled lines or items entry is skipped instead of throwing.
        JSONArray la = d.optJSONArray("lines");
        if (la != null) {
            for (int i = 0; i < la.length(); i++) {
                JSONObject l = la.optJSONObject(i);
                if (l == null) continue;
                List<Item> items = new ArrayList<Item>();
                JSONArray ia = l.optJSONArray("items");
                if (ia != null) {
                    for (int j = 0; j < ia.length(); j++) {
                        JSONObject it = ia.optJSONObject(j);
                        if (it == null) continue;
                        items.add(new Item(
                                it.optString("name", ""),
                                it.optDouble("qty", 0),
                                it.optDouble("price", 0),
                                it.optDouble("line_total", 0)));
                    }
                }
                // Numeric fields fall back to 0 when absent or unparseable; a memo_no of 0 then
                // triggers the sale-id fallback in Line.
                lines.add(new Line(
                        l.optLong("sale_id", 0),
                        l.optLong("memo_no", 0),
                        l.optString("date", ""),
                        l.optDouble("total", 0),
                        l.optDouble("paid", 0),
                        l.optDouble("due", 0),
                        items));
            }
        }
        // total_due is taken straight from the payload, not summed from the line dues.
        return new Statement(
                d.optString("shop_name", ""),
                d.optString("shop_mobile", ""),
                d.optString("customer_name", ""),
                d.optString("customer_mobile", ""),
                d.optDouble("total_due", 0),
                d.optString("generated_at", ""),
                lines);
    }

    // ----------------------------------------------------------------
    // Formatting — money is always ৳, digits switched by language.
    // ----------------------------------------------------------------

    // Grouped-thousand formatter used for money (never the ৳ sign itself).
    private static final java.text.DecimalFormat MONEY_FMT =
            new java.text.DecimalFormat("#,##0.##",
                    java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));

    /** Format an amount as ৳ with grouping, e.g. {@code ৳3,500} or {@code ৳810.75}. */
    public static String money(double v) {
        // U+09F3 ৳ BENGALI RUPEE SIGN.
        return "\u09F3" + MONEY_FMT.format(v);
    }

    /** Convert ASCII 0-9 → Bengali U+09E6..U+09EF; leaves non-digits untouched. */
    public static String toBnDigits(String s) {
        // A null input gives an empty string, the same as in digits.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                // Bengali digits run contiguously from U+09E6, so the offset c - '0' picks the
                // matching one: '7' becomes U+09E6 + 7 = U+09ED. Grouping commas, the decimal
                // point and the taka sign pass through unchanged.
                sb.append((char)(c - '0' + 0x09E6));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Digits in the chosen language: Bengali path → ০-৯, else ASCII. */
    public static String digits(String s, boolean bn) {
        if (s == null) return "";
        // With bn false the string comes back unchanged, so the English path keeps ASCII digits.
        return bn ? toBnDigits(s) : s;
    }

    /** Format + digit-convert in one step. */
    public static String moneyL(double v, boolean bn) {
        // Formatting must come first because MONEY_FMT uses US symbols and emits ASCII digits with
        // ',' grouping and '.' decimals whatever the device locale. Its pattern keeps at most two
        // decimals, so under DecimalFormat's default half-even rounding 0.125 prints as 0.12.
        // Example: 3500 with bn true becomes the taka sign and the Bengali-digit form of 3,500,
        // with the comma kept.
        return digits(money(v), bn);
    }

    // ----------------------------------------------------------------
    // Contact links.
    // ----------------------------------------------------------------

    /**
     * Normalise a Bangladeshi mobile for WhatsApp's {@code wa.me} URL
     * (digits only, international country code — no '+'). Returns null when
     * the number can't be reduced to a plausible BD mobile, so callers can
     * hide the WhatsApp action rather than open a broken link.
     */
    public static String normalizeBdMobile(String raw) {
        // A null input yields null, the same result as a number that is too short.
        if (raw == null) return null;
        // All non-digits are stripped first, so '+', spaces, dashes and brackets never reach the
        // prefix checks.
        String d = raw.replaceAll("[^0-9]", "");
        // Prefix rules run in order. An existing 880 is kept, a leading 0 is replaced by 880, and
        // a bare ten-digit number starting with 1 gets 880 in front. Any other shape passes
        // through unchanged to the length check.
        if (d.startsWith("880")) {
            // already international
        } else if (d.startsWith("0")) {
            d = "880" + d.substring(1); // local 01XXXXXXXXX → 8801XXXXXXXXX
        } else if (d.startsWith("1") && d.length() == 10) {
            // Example: 01XXXXXXXXX (11 digits) and 1XXXXXXXXX (10 digits) both end as 13 digits
            // beginning 8801, while a 5-digit input matches no rule and fails the length test.
            d = "880" + d;              // 1XXXXXXXXX → 8801XXXXXXXXX
        }
        // A BD mobile is 880 + 10 digits = 13. Accept 11 or more digits to
        // tolerate minor formatting noise; anything shorter is rejected.
        return d.length() >= 11 ? d : null;
    }

    /** A full, pre-filled WhatsApp share URL, or null if no usable mobile. */
    public static String whatsAppUrl(Statement st, boolean bn) {
        // A null statement and an unusable mobile both end in null, letting the caller hide the
        // share action.
        String phone = st == null ? null : normalizeBdMobile(st.customerMobile);
        if (phone == null) return null;
        try {
            // The shared message is the full breakdown from fullText, not the shorter smsBody
            // text.
            String text = fullText(st, bn);
            // URLEncoder encodes as form data, so spaces become '+', newlines become %0A and
            // Bengali text becomes UTF-8 percent escapes. Any failure while building or encoding
            // the text returns null instead of throwing.
            return "https://wa.me/" + phone + "?text="
                    + URLEncoder.encode(text, "UTF-8");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A short SMS body: greeting, shop name, total due, and (if known) the
     * shop's contact number so the customer can call to pay.
     */
    public static String smsBody(Statement st, boolean bn) {
        // The body includes the greeting, the shop name and the grand total but never the
        // customer's mobile; the amount is digit-converted to match bn.
        String due = DueReminder.moneyL(st.totalDue, bn);
        if (bn) {
            String b = "আসসালামু আলাইকুম, " + st.customerName + "। "
                    + st.shopName + "-এ আপনার মোট বাকী " + due + "।";
            // The shop mobile is trimmed and appended only when non-blank, with Bengali digits on
            // this path and ASCII digits on the English one.
            if (!st.shopMobile.trim().isEmpty()) {
                b += " বিস্তারিত জানতে কল করুন "
                        + DueReminder.digits(st.shopMobile.trim(), true) + "।";
            }
            return b + " ধন্যবাদ।";
        } else {
            String b = "Hello " + st.customerName + ", your total due at "
                    + st.shopName + " is " + due + ".";
            if (!st.shopMobile.trim().isEmpty()) {
                b += " Please call " + st.shopMobile.trim() + " for details.";
            }
            return b + " Thank you.";
        }
    }

    // ----------------------------------------------------------------
    // The full transaction breakdown the customer is reminded about.
    // ----------------------------------------------------------------

    /**
     * The complete message: a short greeting plus every memo with its
     * date, total / paid / due and the line items, then the grand total
     * due.
     */
    public static String fullText(Statement st, boolean bn) {
        StringBuilder b = new StringBuilder();
        // Both languages use the same layout: shop name, greeting, one bullet per memo with its
        // items indented four spaces below it, the grand total, a closing request, and the shop
        // contact if one is set.
        b.append(st.shopName).append('\n');
        if (bn) {
            b.append("আসসালামু আলাইকুম, ").append(st.customerName)
                    .append("। আপনার বাকীর বিবরণ:\n");
            for (Line l : st.lines) {
                // Date and memo number get Bengali digits here, while the English branch appends
                // them as they are.
                b.append("• ").append(DueReminder.digits(l.date, true))
                        .append(" · মেমো #")
                        .append(DueReminder.digits(String.valueOf(l.memoNo), true))
                        .append(": মোট ").append(DueReminder.moneyL(l.total, true))
                        .append(" · জমা ").append(DueReminder.moneyL(l.paid, true))
                        .append(" · বাকী ").append(DueReminder.moneyL(l.due, true))
                        .append('\n');
                // Items are appended right after their memo bullet, so each memo's lines stay
                // grouped under it.
                appendItems(b, l, true);
            }
            // The grand total printed is st.totalDue from the payload, not the sum of the per-memo
            // due amounts above it.
            b.append("মোট বাকী: ").append(DueReminder.moneyL(st.totalDue, true)).append('\n');
            b.append("অনুগ্রহ করে যত দ্রুত সম্ভব বাকী পরিশোধ করুন। ধন্যবাদ।");
            // With no shop mobile the text ends on the closing sentence, and no trailing newline
            // follows the last line in either case.
            if (!st.shopMobile.trim().isEmpty()) {
                b.append("\nযোগাযোগ: ")
                        .append(DueReminder.digits(st.shopMobile.trim(), true));
            }
        } else {
            b.append("Hello ").append(st.customerName)
                    .append(", here is your due statement:\n");
            for (Line l : st.lines) {
                // Memo # prints memoNo, which holds the sale id when memo_no was missing.
                b.append("• ").append(l.date).append(" · Memo #").append(l.memoNo)
                        .append(": Total ").append(DueReminder.moneyL(l.total, false))
                        .append(" · Paid ").append(DueReminder.moneyL(l.paid, false))
                        .append(" · Due ").append(DueReminder.moneyL(l.due, false))
                        .append('\n');
                appendItems(b, l, false);
            }
            b.append("Total due: ").append(DueReminder.moneyL(st.totalDue, false)).append('\n');
            b.append("Please clear your dues at your earliest convenience. Thank you.");
            if (!st.shopMobile.trim().isEmpty()) {
                b.append("\nContact: ").append(st.shopMobile.trim());
            }
        }
        return b.toString();
    }

    /**
     * Each item prints as four spaces, the name, ' × ', the quantity and the line total. Only the
     * quantity and amount digits are converted; the name is copied verbatim, and an empty item
     * list adds nothing.
     */
    private static void appendItems(StringBuilder b, Line l, boolean bn) {
        for (Item it : l.items) {
            b.append("    ").append(it.name).append(" × ")
                    .append(DueReminder.digits(qtyText(it.qty), bn))
                    .append(" — ").append(DueReminder.moneyL(it.lineTotal, bn))
                    .append('\n');
        }
    }

    /** Render a qty as a whole number when it is one (2 not 2.0). */
    public static String qtyText(double q) {
        // Whole finite values print without a fraction, so 2.0 gives "2" and 1.5 gives "1.5".
        // Infinity passes the floor test, so it is excluded here and printed by String.valueOf;
        // NaN fails the equality and also goes through String.valueOf.
        return (q == Math.floor(q) && !Double.isInfinite(q))
                ? String.valueOf((long) q) : String.valueOf(q);
    }


    // ================================================================
    // Scheduled due reminders — a dated promise to call a customer
    // about an outstanding balance.
    // ================================================================

    /** One reminder row. */
    public static final class Scheduled {
        public final long id;
        public final long customerId;
        public final String customerName;
        public final String customerMobile;
        /** Reminder date, {@code YYYY-MM-DD}. {@code ""} = no/invalid date. */
        public final String remindDate;
        public final String note;
        public final String status;
        /** Outstanding due balance of the customer. */
        public final double dueBalance;

        /**
         * Strings default to empty, so bucket, isPending and notificationText can use them without
         * null checks.
         */
        Scheduled(long id, long customerId, String customerName, String customerMobile,
                  String remindDate, String note, String status, double dueBalance) {
            this.id = id;
            this.customerId = customerId;
            this.customerName = customerName == null ? "" : customerName;
            this.customerMobile = customerMobile == null ? "" : customerMobile;
            this.remindDate = remindDate == null ? "" : remindDate;
            this.note = note == null ? "" : note;
            this.status = status == null ? "" : status;
            this.dueBalance = dueBalance;
        }

        /** True while the reminder still needs an outstanding nudge. */
        public boolean isPending() {
            // Only the exact lowercase string "pending" counts. An empty or differently cased
            // status makes both isFireable and shouldSchedule return false.
            return "pending".equals(status);
        }

        /** Bucket of this reminder relative to today — see {@link #bucket}. */
        public String bucket(String today) {
            // Delegates using this row's date, so an empty remindDate lands in the upcoming
            // bucket.
            return DueReminder.bucket(remindDate, today);
        }

        /** Serialise to flat JSON. */
        public JSONObject toJson() {
            try {
                JSONObject o = new JSONObject();
                // Keys mirror the ones scheduledFromJson reads, so toJson output parses back into
                // an equal row.
                o.put("id", id);
                o.put("customer_id", customerId);
                o.put("customer_name", customerName);
                o.put("customer_mobile", customerMobile);
                o.put("remind_date", remindDate);
                o.put("note", note);
                o.put("status", status);
                o.put("due_balance", dueBalance);
                return o;
            } catch (Throwable t) {
                // org.json rejects a non-finite double in put, so a NaN or infinite dueBalance
                // leads here, and an empty object is returned instead of a partly filled one.
                return new JSONObject();
            }
        }
    }

    /** Parse the wire/stored shape of a reminder row. Tolerant of missing fields. */
    public static Scheduled scheduledFromJson(JSONObject o) {
        // A null row yields a placeholder with an empty status, which isPending treats as not
        // pending.
        if (o == null) {
            return new Scheduled(0, 0, "", "", "", "", "", 0);
        }
        return new Scheduled(
                o.optLong("id", 0),
                o.optLong("customer_id", 0),
                o.optString("customer_name", ""),
                o.optString("customer_mobile", ""),
                o.optString("remind_date", ""),
                o.optString("note", ""),
                o.optString("status", ""),
                o.optDouble("due_balance", 0));
    }

    /** Parse a JSON array of reminder rows -> {@link Scheduled}. Skips bad objects. */
    public static List<Scheduled> scheduledListFromJson(JSONArray arr) {
        // A null array gives an empty list, and non-object entries are dropped, so the result can
        // be shorter than arr and its indexes may not line up with arr's.
        List<Scheduled> out = new ArrayList<Scheduled>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(scheduledFromJson(o));
        }
        return out;
    }

    /**
     * Which {@link #BUCKET_OVERDUE}/{@link #BUCKET_TODAY}/{@link #BUCKET_UPCOMING}
     * bucket a reminder date falls in, relative to {@code today}
     * (both {@code YYYY-MM-DD}). ISO dates compare correctly as strings, so
     * no Calendar parsing is needed. A date before today is overdue; equal
     * is today; after is upcoming. An empty/invalid date is treated as
     * not-yet-actionable (upcoming) so a blank date never raises a false
     * alert.
     */
    public static String bucket(String remindDate, String today) {
        String d = remindDate == null ? "" : remindDate.trim();
        String t = today == null ? "" : today.trim();
        // Both strings need at least ten characters, and only the first ten are compared, so
        // trailing time text is ignored. Comparing zero-padded YYYY-MM-DD text orders it by date,
        // so a date one month before today sorts lower and returns overdue. A blank or short today
        // sends every date to upcoming.
        if (d.length() >= 10 && t.length() >= 10) {
            String dd = d.substring(0, 10);
            String td = t.substring(0, 10);
            if (dd.compareTo(td) < 0) return BUCKET_OVERDUE;
            if (dd.equals(td)) return BUCKET_TODAY;
        }
        // Reached for later dates and for any input too short to compare.
        return BUCKET_UPCOMING;
    }

    /**
     * Epoch-millis for a reminder's firing moment: {@code YYYY-MM-DD} at
     * {@code hour:minute} device-local. Returns -1 for an empty/invalid
     * date. Uses explicit field parsing (not SimpleDateFormat) so it is
     * deterministic + lenient about trailing time text in the date.
     */
    public static long triggerMillis(String remindDate, int hour, int minute) {
        // Null input and strings shorter than ten characters are rejected before any parsing.
        if (remindDate == null) return -1;
        String d = remindDate.trim();
        if (d.length() < 10) return -1;
        try {
            // Year, month and day are read at fixed offsets, and the characters at positions 4 and
            // 7 are skipped whatever they are. A non-numeric field throws NumberFormatException,
            // which is caught below and returns -1.
            int y = Integer.parseInt(d.substring(0, 4));
            int m = Integer.parseInt(d.substring(5, 7));
            int day = Integer.parseInt(d.substring(8, 10));
            if (m < 1 || m > 12 || day < 1 || day > 31) return -1;
            // getInstance starts from the current moment in the device's default time zone, so
            // every relevant field down to milliseconds is overwritten, making the result depend
            // only on the given date and time.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, y);
            c.set(Calendar.MONTH, m - 1);
            c.set(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // Reject day overflow (e.g. February 31 rolling into March).
            if (c.get(Calendar.MONTH) != m - 1 || c.get(Calendar.DAY_OF_MONTH) != day) {
                return -1;
            }
            return c.getTimeInMillis();
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * The epoch-millis an alarm should fire, given now. A date in the past
     * (already overdue) fires almost immediately (now + 1 min) so overdue
     * reminders surface rather than being silently dropped; a future date
     * fires at {@link #triggerMillis} REMIND_HOUR:MINUTE. Returns -1 for
     * an empty/invalid date (never schedule).
     */
    public static long fireTimeMillis(String remindDate, long nowMillis) {
        // Example: for today's date at 10:30 the 09:00 trigger has already passed, so the alarm is
        // set for 10:31; for tomorrow's date it is tomorrow at 09:00.
        long t = triggerMillis(remindDate, REMIND_HOUR, REMIND_MINUTE);
        if (t < 0) return -1;
        // A trigger exactly equal to now also takes the one-minute path, so any non-negative
        // result is always later than nowMillis.
        return t > nowMillis ? t : nowMillis + 60_000L;
    }

    /**
     * True when a notification should be raised for this reminder at
     * {@code today}: the row is still pending, the customer still owes a
     * positive balance, and the date is today or overdue.
     */
    public static boolean isFireable(Scheduled r, String today) {
        // A null row or any status other than pending is never fireable.
        if (r == null || !r.isPending()) return false;
        if (r.dueBalance <= 0) return false; // balance cleared -> silent resolve
        // An empty or invalid date buckets as upcoming and so never fires; this check works on the
        // date string, independent of the alarm's actual firing time.
        String b = bucket(r.remindDate, today);
        return BUCKET_TODAY.equals(b) || BUCKET_OVERDUE.equals(b);
    }

    /**
     * True when an alarm should be (re)scheduled for this reminder:
     * pending with a valid schedulable date. A zero balance is not checked
     * here; the fire-time {@link #isFireable} check handles that.
     */
    public static boolean shouldSchedule(Scheduled r) {
        // Date validity is decided by the same triggerMillis call that fireTimeMillis uses, so any
        // row accepted here also gets a non-negative fire time.
        return r != null && r.isPending() && triggerMillis(r.remindDate, REMIND_HOUR, REMIND_MINUTE) >= 0;
    }

    /**
     * The one-line notification body for a FIRING reminder, copy-matched
     * to its bucket: an overdue reminder points at the missed date, a
     * today reminder at the same-day promise. {@code bn} selects Bengali
     * copy; amounts are digit-converted to match.
     */
    public static String notificationText(Scheduled r, String today, boolean bn) {
        if (r == null) return "";
        // dueBalance goes through moneyL, so the Bengali copy shows Bengali digits inside the
        // amount.
        String amt = DueReminder.moneyL(r.dueBalance, bn);
        String bucket = bucket(r.remindDate, today);
        String when;
        // Only overdue gets the missed-date wording; today and upcoming both fall to the same-day
        // wording, so an upcoming row passed here reads as due today.
        if (BUCKET_OVERDUE.equals(bucket)) {
            when = bn ? " — রিমাইন্ডারের তারিখ পেরিয\u09bcে গেছে।"
                      : " — the reminder date has passed.";
        } else {
            when = bn ? " — আজ রিমাইন্ডারের তারিখ।"
                      : " — today is the reminder date.";
        }
        if (bn) {
            return "⏰ বাকীর রিমাইন্ডার: " + r.customerName + " — বাকী " + amt + when;
        }
        return "⏰ Due reminder: " + r.customerName + " — due " + amt + when;
    }

    /** Today's local calendar date, {@code YYYY-MM-DD}. */
    public static String todayString() {
        // Calendar.MONTH is zero-based, hence the +1, and Locale.US keeps the digits ASCII so the
        // string compares correctly against remindDate in bucket.
        Calendar c = Calendar.getInstance();
        return String.format(java.util.Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }
}
