/*
 * Maps a push payload's extras to a Route naming the screen to open, using only org.json and no
 * Android classes. The "type" field picks the branch, and each branch reads only the keys it
 * needs. A null object or a missing or unknown type yields "home" with zero ids and empty strings.
 */
package com.talvivia.app;

import org.json.JSONObject;

/**
 * পুশ পেলোডকে “কোথায় যাবে” এ ম্যাপ করার পিওর (Android-ছাড়া) লজিক।
 * পেলোড থেকেই গন্তব্য ঠিক করে।
 *
 * গন্তব্য টার্গেট:
 *   - "notifications" : ইন-অ্যাপ নোটিফিকেশন ট্যাবে যাও
 *   - "ticket"        : নির্দিষ্ট order ticket খোলো (ticketId সহ)
 *   - "home"          : ড্যাশবোর্ডে থাকো
 *
 * এখানে অসম্পূর্ণ/অজানা payload → safe fallback এ "home"।
 */
public final class PushRouter {

    private PushRouter() {}

    /** কোথায় যেতে হবে — target দেখে ব্যবহার করবে। */
    public static final class Route {
        public final String target;    // "notifications" | "ticket" | "home"
        public final long ticketId;    // শুধু ticket হলে
        public final long noticeId;    // notice/offer ডিপ-লিঙ্ক আইডি
        public final String tableNo;
        public final String tokenNo;

        public Route(String target, long ticketId, long noticeId, String tableNo, String tokenNo) {
            this.target = target;
            this.ticketId = ticketId;
            this.noticeId = noticeId;
            // Table and token numbers are normalized to empty strings, so callers never get null
            // from these fields.
            this.tableNo = tableNo == null ? "" : tableNo;
            this.tokenNo = tokenNo == null ? "" : tokenNo;
        }
    }

    /** পেলোড extras থেকে route বের করো। নাল/খালি/অজানা → HOME (সেফ)। */
    public static Route route(JSONObject extras) {
        if (extras == null) return new Route("home", 0, 0, "", "");
        String type = extras.optString("type", "");

        // QR অর্ডার: ticket_id থাকলে টিকেট খোলো, না হলে নোটিফিকেশন ট্যাব
        if ("qr_order".equals(type)) {
            // optLong yields 0 when ticket_id is absent or not a number, which sends the route to
            // the notifications screen instead of a ticket.
            long ticketId = extras.optLong("ticket_id", 0);
            if (ticketId > 0) {
                return new Route("ticket", ticketId, 0, extras.optString("table_no", ""),
                        extras.optString("token_no", ""));
            }
            return new Route("notifications", 0, 0, extras.optString("table_no", ""),
                    extras.optString("token_no", ""));
        }
        if ("waiter_call".equals(type)) {
            // Waiter calls carry only the table number; the token number is always empty here.
            return new Route("notifications", 0, 0, extras.optString("table_no", ""), "");
        }
        if ("offer".equals(type)) {
            // Offers keep notice_id (0 if missing) but carry no table or token.
            return new Route("notifications", 0, extras.optLong("notice_id", 0), "", "");
        }
        return new Route("home", 0, 0, "", "");      // অজানা payload → ড্যাশবোর্ড
    }
}
