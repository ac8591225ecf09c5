/*
 * Shows the due-payment reminder menus for one customer and sends the chosen reminder through
 * phone apps, a share sheet, a rendered image or server endpoints. It also adds, edits and manages
 * reminders scheduled for a future date. start fetches the due statement first, and showActions
 * then hands the parsed statement, or the raw JSON for the image, to one channel method. Scheduled
 * reminders go through setReminder, manageReminder, postSave and postStatus. Each successful
 * server change calls DueReminderAlarm.rescheduleAll so the local alarms follow the server list,
 * and every network step pairs showProgress with a hideProgress on both success and error.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * বাকির রিমাইন্ডার UI: SMS / WhatsApp / শেয়ার / ছবি শেয়ার / অটো কল / সার্ভার-SMS / ইতিহাস,
 * আর নির্দিষ্ট তারিখের রিমাইন্ডার যোগ/পরিবর্তন/ম্যানেজ।
 */
public final class DueReminderUi {
    /**
     * All members are static, so the class is never instantiated.
     */
    private DueReminderUi() {}

    /**
     * Entry point for the reminder menu: it needs a connection, fetches the customer's due
     * statement, and only on success opens the channel picker with that statement.
     */
    public static void start(final BaseActivity a, final long customerId) {
        // With no connection it stops before any progress dialog is shown, so there is nothing to
        // hide.
        if (!ApiClient.isOnline(a)) { a.toastLong(Lang.t(a, "internet_needed")); return; }
        // প্রথমে বাকি স্টেটমেন্ট আনি — সেটাই মেসেজের বিষয়।
        a.showProgress(Lang.t(a, "ax_a2a767e8"));
        ApiClient.get(a, "customer_due_statement.php?customer_id=" + customerId, new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) { a.hideProgress(); showActions(a, customerId, d); }
            @Override public void onErr(String m) {
                a.hideProgress();
                // An error text containing "(404)" means the statement endpoint was not found, so
                // a hint about the server is shown instead of the raw message; any other message,
                // or null, is shown as is.
                if (m != null && m.contains("(404)")) {
                    a.toastLong(Lang.t(a, "server_old_hint"));
                } else {
                    a.toastLong(m);
                }
            }
        });
    }

    /**
     * Builds the channel list from the fetched statement; the parsed Statement feeds the text
     * channels while the untouched JSON is kept for the image renderer.
     */
    private static void showActions(final BaseActivity a, final long customerId,
                                    final JSONObject statement) {
        final DueReminder.Statement st = DueReminder.fromJson(statement);
        // Language and mobile presence are read once here and captured by the item lambda, so they
        // reflect the state when the dialog opened.
        final boolean bn = Lang.isBn(a);
        final boolean hasMobile = st.hasMobile();

        // চ্যানেল:
        //   • SMS / WhatsApp / শেয়ার — টেক্সট বার্তা।
        //   • 🖼 ছবি শেয়ার — বাকির স্টেটমেন্টের ছবি।
        //   • 📞 অটো কল, 📩 সার্ভার-SMS, 📜 ইতিহাস — সার্ভারের মাধ্যমে।
        final String[] opts = {
                "\uD83D\uDCAC " + Lang.t(a, "due_via_sms"),
                "\uD83D\uDFE2 " + Lang.t(a, "due_via_whatsapp"),
                "\uD83D\uDCE4 " + Lang.t(a, "due_share_text"),
                "\uD83D\uDDBC " + Lang.t(a, "due_share_image"),
                "\uD83D\uDCDE " + Lang.t(a, "due_auto_call"),
                "\uD83D\uDCE9 " + Lang.t(a, "due_server_sms"),
                "\uD83D\uDCDC " + Lang.t(a, "due_call_sms_history")
        };
        // The dialog stays useful without a mobile number because text share, image share and
        // history do not need one.
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                // Without a mobile number the title also carries the no-mobile text, so the user sees
                // the limitation before picking an option (a message would hide the list).
                .setTitle("\uD83D\uDCE9 " + Lang.t(a, "due_remind") + " — " + st.customerName
                        + (hasMobile ? "" : " · " + Lang.t(a, "due_no_mobile")))
                .setNegativeButton(Lang.t(a, "cancel"), null)
                .setItems(opts, (d, which) -> {
                    // `which` is the index into opts, so the case numbers must follow the array
                    // order; reordering opts without these cases would run the wrong channel.
                    switch (which) {
                        case 0:   // SMS
                            // The SMS, WhatsApp, auto call and server SMS channels need a number,
                            // so each checks hasMobile and returns early with a toast instead of
                            // starting its action.
                            if (!hasMobile) { a.toastLong(Lang.t(a, "due_no_mobile")); return; }
                            sendSms(a, st, bn); break;
                        case 1:   // WhatsApp
                            if (!hasMobile) { a.toastLong(Lang.t(a, "due_no_mobile")); return; }
                            sendWhatsApp(a, st, bn); break;
                        case 2:   // টেক্সট শেয়ার
                            shareText(a, st, bn); break;
                        case 3:   // ছবি শেয়ার
                            // Image share takes the raw statement JSON rather than the parsed
                            // Statement, because the image renderer reads the JSON directly.
                            shareImage(a, customerId, statement);
                            break;
                        case 4:   // অটো কল (কনফিগার না থাকলে ডায়ালার)
                            if (!hasMobile) { a.toastLong(Lang.t(a, "due_no_mobile")); return; }
                            autoCall(a, customerId, st); break;
                        case 5:   // সার্ভার থেকে SMS (কনফিগার না থাকলে ফোনের SMS অ্যাপ)
                            if (!hasMobile) { a.toastLong(Lang.t(a, "due_no_mobile")); return; }
                            serverSms(a, customerId, st, bn); break;
                        case 6:   // কল + SMS ইতিহাস
                            showHistory(a, customerId); break;
                        default: break;
                    }
                });
        b.show();
    }

    // ─────────────────────────────────────────────────────────────────
    //  অটো কল — confirm → POST due_call.php
    // ─────────────────────────────────────────────────────────────────
    private static void autoCall(final BaseActivity a, final long customerId, final DueReminder.Statement st) {
        // Asks for confirmation first, because confirming posts a request to the server's call
        // endpoint for this customer.
        new AlertDialog.Builder(a)
                .setTitle("\uD83D\uDCDE " + Lang.t(a, "due_auto_call"))
                .setMessage(st.customerName + " — " + Ui.money(st.totalDue)
                        + "\n\n" + Lang.t(a, "due_auto_call_confirm"))
                .setNegativeButton(Lang.t(a, "cancel"), null)
                .setPositiveButton(Lang.t(a, "due_auto_call"), (d, w) -> {
                    a.showProgress(Lang.t(a, "loading"));
                    JSONObject b = new JSONObject();
                    // JSONObject.put declares a checked exception, so it is wrapped; if it ever
                    // failed, the body would go out without customer_id.
                    try { b.put("customer_id", customerId); } catch (Throwable ignored) {}
                    ApiClient.post(a, "due_call.php", b, new ApiClient.Cb() {
                        @Override public void onOk(JSONObject d2) {
                            a.hideProgress();
                            // optBoolean defaults to true, so a reply with no "configured" key
                            // counts as configured and only shows the queued toast.
                            if (!d2.optBoolean("configured", true)) {
                                // সার্ভারে কনফিগার নেই → ডায়ালারে নম্বর খুলি (নিজে কল দেবে)
                                String dial = d2.optString("manual_dial", "");
                                // An empty manual_dial skips opening the dialer, but the
                                // manual-call toast still shows and the method returns either way.
                                if (!dial.isEmpty()) {
                                    try { a.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(dial))); }
                                    catch (Throwable ignored) { a.toastLong(Lang.t(a, "due_open_fail")); }
                                }
                                a.toastLong(Lang.t(a, "due_call_manual"));
                                return;
                            }
                            // The server's status text is appended as is; a missing status leaves
                            // an empty string after the dash.
                            a.toastLong(Lang.t(a, "due_call_queued") + " — " + d2.optString("status", ""));
                        }
                        @Override public void onErr(String m) { a.hideProgress(); a.toastLong(m); }
                    });
                })
                .show();
    }

    // ─────────────────────────────────────────────────────────────────
    //  সার্ভার থেকে SMS — কনফিগার না থাকলে ফোনের SMS অ্যাপে text prefill
    // ─────────────────────────────────────────────────────────────────
    private static void serverSms(final BaseActivity a, final long customerId,
                                  final DueReminder.Statement st, final boolean bn) {
        // Asks the server to send the SMS; if the server reports no SMS setup, it falls back to
        // the phone's SMS app.
        a.showProgress(Lang.t(a, "loading"));
        JSONObject b = new JSONObject();
        try { b.put("customer_id", customerId); } catch (Throwable ignored) {}
        ApiClient.post(a, "due_sms.php", b, new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) {
                a.hideProgress();
                // As with auto call, a missing "configured" key counts as configured, so only an
                // explicit false reaches the fallback.
                if (d.optBoolean("configured", true)) {
                    a.toastLong(Lang.t(a, "due_sms_sent") + " — " + d.optString("status", ""));
                    return;
                }
                // সার্ভারে কনফিগার নেই → ফোনের মেসেজ অ্যাপে text prefill করে দাও
                String text = d.optString("text", "");
                // The server's prepared text is used when present; otherwise the body is built
                // locally from the statement, so the prefill is never empty by design.
                if (text.isEmpty()) text = DueReminder.smsBody(st, bn);
                try {
                    Intent it = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse("smsto:" + st.customerMobile.trim()));
                    it.putExtra("sms_body", text);
                    a.startActivity(it);
                } catch (Throwable e) {
                    a.toastLong(Lang.t(a, "due_open_fail"));
                }
            }
            @Override public void onErr(String m) { a.hideProgress(); a.toastLong(m); }
        });
    }

    // ─────────────────────────────────────────────────────────────────
    //  ইতিহাস — কল ও SMS ইতিহাস দুটো অনুরোধে এনে একসাথে দেখাই
    // ─────────────────────────────────────────────────────────────────
    private static void showHistory(final BaseActivity a, final long customerId) {
        // The two history requests run one after the other, and the progress dialog stays up until
        // the second finishes; each error path hides it and shows only that request's message.
        a.showProgress(Lang.t(a, "loading"));
        ApiClient.get(a, "due_call.php?action=history&customer_id=" + customerId, new ApiClient.Cb() {
            @Override public void onOk(final JSONObject calls) {
                // The SMS request is nested inside the call callback so both replies are in hand
                // before the single dialog is built.
                ApiClient.get(a, "due_sms.php?action=history&customer_id=" + customerId, new ApiClient.Cb() {
                    @Override public void onOk(JSONObject sms) {
                        a.hideProgress();
                        renderHistory(a, calls, sms);
                    }
                    @Override public void onErr(String m) { a.hideProgress(); a.toastLong(m); }
                });
            }
            @Override public void onErr(String m) { a.hideProgress(); a.toastLong(m); }
        });
    }

    /**
     * Builds one plain-text message with a call section and an SMS section, then shows it in a
     * dialog with only an OK button.
     */
    private static void renderHistory(BaseActivity a, JSONObject callsJson, JSONObject smsJson) {
        StringBuilder sb = new StringBuilder();
        sb.append("\uD83D\uDCDE ").append(Lang.t(a, "due_auto_call")).append("\n");
        // optJSONArray returns null for a missing key or a non-array value, so both cases, and an
        // empty array, print the no-data line.
        JSONArray calls = callsJson.optJSONArray("items");
        if (calls == null || calls.length() == 0) {
            sb.append("— ").append(Lang.t(a, "no_data")).append("\n");
        } else {
            for (int i = 0; i < calls.length(); i++) {
                JSONObject c = calls.optJSONObject(i);
                // Entries that are not JSON objects are skipped silently rather than breaking the
                // list.
                if (c == null) continue;
                // Each call line is date — amount — status; a missing amount shows as money 0 and
                // missing strings as empty.
                sb.append("• ").append(c.optString("created_at", ""))
                  .append(" — ").append(Ui.money(c.optDouble("amount", 0)))
                  .append(" — ").append(c.optString("status", "")).append("\n");
            }
        }
        sb.append("\n\uD83D\uDCE9 ").append(Lang.t(a, "due_server_sms")).append("\n");
        // The SMS section uses the same "items" shape but has no amount column, so each line is
        // date — status.
        JSONArray sms = smsJson.optJSONArray("items");
        if (sms == null || sms.length() == 0) {
            sb.append("— ").append(Lang.t(a, "no_data")).append("\n");
        } else {
            for (int i = 0; i < sms.length(); i++) {
                JSONObject s = sms.optJSONObject(i);
                if (s == null) continue;
                sb.append("• ").append(s.optString("created_at", ""))
                  .append(" — ").append(s.optString("status", "")).append("\n");
            }
        }
        new AlertDialog.Builder(a)
                .setTitle("\uD83D\uDCDC " + Lang.t(a, "due_call_sms_history"))
                .setMessage(sb.toString())
                .setPositiveButton(Lang.t(a, "ok_btn"), null)
                .show();
    }

    // ─────────────────────────────────────────────────────────────────
    //  চ্যানেল ১ — ফোনের SMS অ্যাপে বার্তা
    // ─────────────────────────────────────────────────────────────────
    private static void sendSms(BaseActivity a, DueReminder.Statement st, boolean bn) {
        // Opens the phone's SMS app with the number and a locally built body; nothing is sent from
        // here, and the user still confirms in that app.
        try {
            Intent it = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("smsto:" + st.customerMobile.trim()));
            // "sms_body" is the extra that SMS apps read to prefill the message text.
            it.putExtra("sms_body", DueReminder.smsBody(st, bn));
            a.startActivity(it);
        } catch (Throwable e) {
            a.toastLong(Lang.t(a, "due_open_fail"));
        }
    }

    // ─────────────────────────────────────────────────────────────────
    //  চ্যানেল ২ — WhatsApp লিংক (DueReminder থেকে)
    // ─────────────────────────────────────────────────────────────────
    private static void sendWhatsApp(BaseActivity a, DueReminder.Statement st, boolean bn) {
        // A null URL from DueReminder means no usable WhatsApp link could be built, and it is
        // reported with the same no-mobile message.
        String url = DueReminder.whatsAppUrl(st, bn);
        if (url == null) { a.toastLong(Lang.t(a, "due_no_mobile")); return; }
        try {
            // Failure to start the view intent, for example when no app handles the link, is
            // caught and shown as the generic open-failure toast.
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable e) {
            a.toastLong(Lang.t(a, "due_open_fail"));
        }
    }

    // ─────────────────────────────────────────────────────────────────
    //  চ্যানেল ৩ — শেয়ার (plain text, ACTION_SEND)
    // ─────────────────────────────────────────────────────────────────
    private static void shareText(BaseActivity a, DueReminder.Statement st, boolean bn) {
        try {
            // A plain-text share wrapped in a chooser, so the user picks any app and no phone
            // number is needed.
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType("text/plain");
            it.putExtra(Intent.EXTRA_TEXT, DueReminder.fullText(st, bn));
            a.startActivity(Intent.createChooser(it, Lang.t(a, "due_remind")));
        } catch (Throwable e) {
            a.toastLong(Lang.t(a, "due_open_fail"));
        }
    }

    // ─────────────────────────────────────────────────────────────────
    //  চ্যানেল — ছবি শেয়ার: বাকির স্টেটমেন্টের ছবি বানিয়ে ReceiptShare দিয়ে পাঠাই
    // ─────────────────────────────────────────────────────────────────
    private static void shareImage(final BaseActivity a, final long customerId,
                                   final JSONObject statement) {
        // ছবি রেন্ডার — UI thread ব্লক এড়াতে ব্যাকগ্রাউন্ডে; রেডি হলে
        // send/share chooser খুলে দেয় (ReceiptShare.sendChooser)।
        a.showProgress(Lang.t(a, "ax_dc601318"));
        // Rendering the bitmap and preparing the share URI run off the main thread; only the
        // progress and chooser calls return to the UI thread.
        new Thread(() -> {
            Bitmap bmp = DueStatementImage.dueStatementShareImage(a, statement);
            // If rendering gives no bitmap, prepare is skipped and a null URI is passed on to
            // sendChooser.
            Uri uri = (bmp == null) ? null
                    : ReceiptShare.prepare(a, bmp, "due-" + customerId);
            // hideProgress runs before the chooser opens, on the UI thread, because views may only
            // be touched there.
            a.runOnUiThread(() -> { a.hideProgress(); ReceiptShare.sendChooser(a, uri); });
        }).start();
    }

    // ─────────────────────────────────────────────────────────────────
    //  ভবিষ্যত তারিখে রিমাইন্ডার
    //
    //  add/edit একই ডায়ালগ — existing != null হলে pre-fill (তারিখ+নোট), তখন
    //  due_reminder_save.php-এ id পাঠাই (edit); নইলে due_reminders.php (নতুন)।
    // ─────────────────────────────────────────────────────────────────
    public static void setReminder(final BaseActivity a, final long customerId,
            final String customerName, final JSONObject existing, final Runnable onDone) {
        // Like start, it needs a connection and returns before building any dialog when offline.
        if (!ApiClient.isOnline(a)) { a.toastLong(Lang.t(a, "internet_needed")); return; }
        // One dialog serves both add and edit; a non-null existing switches the title, button
        // label, prefill and endpoint.
        final boolean editing = (existing != null);

        // ডিফল্ট তারিখ = আজ (edit-এ existing থেকে); বোতাম চাপলে DatePickerDialog দিয়ে বদলানো যায়।
        final String[] chosen = {
                editing ? existing.optString("remind_date", "") : DueReminder.todayString()
        };
        // A date shorter than the 10-character YYYY-MM-DD form, such as the empty default when
        // remind_date is missing, is replaced by today.
        if (chosen[0].length() < 10) chosen[0] = DueReminder.todayString();

        // dialog layout: তারিখ সারাংশ + তারিখ বাছাই বোতাম + নোট
        final LinearLayout form = new LinearLayout(a);
        // The form stacks three views: the chosen-date label, the change-date button and the note
        // field.
        form.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(a, 8);
        form.setPadding(p, p, p, p);

        // This label is the only place the chosen date is shown, and the picker callback rewrites
        // it, so it must be captured as final.
        final TextView dateView = Ui.tv(a,
                Lang.t(a, "due_sched_date") + ": " + chosen[0], 15, Ui.INK, true);
        form.addView(dateView);

        Button pick = Ui.btn(a, "\uD83D\uDCC5 " + Lang.t(a, "due_sched_change"), false);
        // Each click reopens the picker on the currently chosen date, parsed again from chosen[0].
        pick.setOnClickListener(v -> {
            int year;
            int month;
            int day;
            try {
                // প্রচলিত তারিখ YYYY-MM-DD → picker prefill
                year = Integer.parseInt(chosen[0].substring(0, 4));
                // Characters 5-6 hold the month as 1 to 12, while DatePickerDialog wants 0 to 11,
                // so a stored 03 opens the picker on index 2.
                month = Integer.parseInt(chosen[0].substring(5, 7)) - 1;
                day = Integer.parseInt(chosen[0].substring(8, 10));
            } catch (Throwable ignored) {
                // ফরম্যাট অচেনা হলে আজ চলবে
                Calendar c = Calendar.getInstance();
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            }
            // The picker returns a zero-based month, so it is incremented again; Locale.US keeps
            // the digits ASCII and zero-padded in the stored string.
            DatePickerDialog dp = new DatePickerDialog(a, (vv, y, m0, dd) -> {
                chosen[0] = String.format(java.util.Locale.US, "%04d-%02d-%02d", y, m0 + 1, dd);
                dateView.setText(Lang.t(a, "due_sched_date") + ": " + chosen[0]);
            }, year, month, day);
            dp.show();
        });
        // Ui.matchWrap(6) sets the button's layout params, while the other views are added with
        // default params.
        form.addView(pick, Ui.matchWrap(6));

        final EditText noteEt = Ui.et(a, Lang.t(a, "due_sched_note"));
        // In edit mode the note is prefilled from existing, with an empty field if it has no note.
        if (editing) noteEt.setText(existing.optString("note", ""));
        form.addView(noteEt);

        // The customer name is appended only when it is non-null and non-empty, so there is no
        // trailing dash.
        String title = (editing ? Lang.t(a, "due_sched_change_date")
                                : Lang.t(a, "due_sched_set"))
                + ((customerName == null || customerName.isEmpty()) ? ""
                   : " — " + customerName);

        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle("⏰ " + title)
                .setView(form)
                .setNegativeButton(Lang.t(a, "cancel"), null)
                .setPositiveButton(editing ? Lang.t(a, "save")
                                           : Lang.t(a, "due_sched_set"), (d, w) -> {
                    // Any exception while building the body or starting the request shows the
                    // generic failure toast, and nothing is sent.
                    try {
                        JSONObject body = new JSONObject();
                        String note = noteEt.getText().toString().trim();
                        if (editing) {
                            // edit — due_reminder_save.php
                            body.put("id", existing.optLong("id", 0));
                            body.put("remind_date", chosen[0]);
                            body.put("note", note);
                            postSave(a, body, onDone);
                        } else {
                            // add — due_reminders.php
                            body.put("customer_id", customerId);
                            body.put("remind_date", chosen[0]);
                            body.put("note", note);
                            // Add posts to a different endpoint than edit, but handles errors the
                            // same way as start, mapping "(404)" to the server hint.
                            a.showProgress(Lang.t(a, "ax_a2a767e8"));
                            ApiClient.post(a, "due_reminders.php", body, new ApiClient.Cb() {
                                @Override public void onOk(JSONObject d2) {
                                    a.hideProgress();
                                    a.toastLong(Lang.t(a, "due_sched_set_done"));
                                    // The local alarms are rebuilt only after the server confirms,
                                    // then the caller's onDone refreshes its view.
                                    DueReminderAlarm.rescheduleAll(a);
                                    if (onDone != null) onDone.run();
                                }
                                @Override public void onErr(String m) {
                                    a.hideProgress();
                                    if (m != null && m.contains("(404)"))
                                        a.toastLong(Lang.t(a, "server_old_hint"));
                                    else a.toastLong(m);
                                }
                            });
                        }
                    } catch (Throwable e) {
                        a.toastLong(Lang.t(a, "due_open_fail"));
                    }
                });
        b.show();
    }

    /** edit save (due_reminder_save.php) + ফলাফল UI/রেশিবিউল। */
    private static void postSave(final BaseActivity a, JSONObject body, final Runnable onDone) {
        // Shared success path for edits: toast, rebuild all local alarms, then the optional onDone
        // callback.
        a.showProgress(Lang.t(a, "ax_a2a767e8"));
        ApiClient.post(a, "due_reminder_save.php", body, new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) {
                a.hideProgress();
                a.toastLong(Lang.t(a, "due_sched_updated"));
                DueReminderAlarm.rescheduleAll(a);
                if (onDone != null) onDone.run();
            }
            @Override public void onErr(String m) { a.hideProgress(); a.toastLong(m); }
        });
    }

    // ─────────────────────────────────────────────────────────────────
    //  শিডিউল তালিকা থেকে একটি রিমাইন্ডার ম্যানেজ:
    //  done (চুকিয়েছে) / dismissed (বাতিল) / পরিবর্তন / মুছে ফেলা
    // ─────────────────────────────────────────────────────────────────
    public static void manageReminder(final BaseActivity a, final JSONObject rem, final Runnable onDone) {
        // A null reminder does nothing, so callers may pass an unselected row.
        if (rem == null) return;
        // Missing id or customer_id fields become 0, and that value goes into the actions below.
        final long id = rem.optLong("id", 0);
        final long customerId = rem.optLong("customer_id", 0);
        final String customerName = rem.optString("customer_name", "");
        // Only a status of exactly "pending" offers done, dismiss and change-date; other statuses
        // get only remind and delete.
        boolean pending = "pending".equals(rem.optString("status", ""));

        // অ্যাকশন তালিকা (status ভেদে): টাইটেলে customer + তারিখ দেখাই
        java.util.List<String> labels = new java.util.ArrayList<>();
        // labels and actions are parallel lists, so each add must come in label-then-action pairs
        // to keep the clicked index pointing at the right action.
        java.util.List<Runnable> actions = new java.util.ArrayList<>();
        if (pending) {
            labels.add(Lang.t(a, "due_sched_mark_done"));
            // Marking done and dismissing both post a status change with a different success
            // message.
            actions.add(() -> postStatus(a, id, "done", Lang.t(a, "due_sched_done"), onDone));
            labels.add(Lang.t(a, "due_sched_dismiss"));
            actions.add(() -> postStatus(a, id, "dismissed", Lang.t(a, "due_sched_dismissed"), onDone));
            labels.add(Lang.t(a, "due_sched_change_date"));
            // Passing rem as existing opens setReminder in edit mode, prefilled with this
            // reminder's date and note.
            actions.add(() -> setReminder(a, customerId, customerName, rem, onDone));
        }
        labels.add("\uD83D\uDCE9 " + Lang.t(a, "due_remind"));
        // Reuses the full reminder-channel menu for this reminder's customer.
        actions.add(() -> start(a, customerId));   // বাকি তাগাদার মেনু খুলি
        labels.add(Lang.t(a, "due_sched_delete"));
        // Delete asks for a second confirmation before posting, because the reminder cannot be
        // brought back afterwards.
        actions.add(() -> {
            // নিশ্চিতকরণ (মুছলে reminder হারায়)
            new AlertDialog.Builder(a)
                .setMessage(Lang.t(a, "due_sched_confirm_delete"))
                .setNegativeButton(Lang.t(a, "cancel"), null)
                .setPositiveButton(Lang.t(a, "due_sched_delete"), (d, w) -> {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("id", id);
                        a.showProgress(Lang.t(a, "ax_a2a767e8"));
                        ApiClient.post(a, "due_reminder_delete.php", body, new ApiClient.Cb() {
                            @Override public void onOk(JSONObject d2) {
                                a.hideProgress();
                                a.toastLong(Lang.t(a, "due_sched_deleted"));
                                // This reminder's alarm is cancelled by id first, then the whole
                                // set is rebuilt from the current list.
                                DueReminderAlarm.cancel(a, id);   // লোকাল অ্যালার্ম বাতিল
                                DueReminderAlarm.rescheduleAll(a);
                                if (onDone != null) onDone.run();
                            }
                            @Override public void onErr(String m) { a.hideProgress(); a.toastLong(m); }
                        });
                    } catch (Throwable e) { a.toastLong(Lang.t(a, "due_open_fail")); }
                }).show();
        });

        // The dialog title shows the customer name and the reminder date as received, with empty
        // text for missing fields.
        new AlertDialog.Builder(a)
                .setTitle("⏰ " + customerName + " — " + rem.optString("remind_date", ""))
                .setNegativeButton(Lang.t(a, "cancel"), null)
                .setItems(labels.toArray(new String[0]), (d, i) -> {
                    // The index is bounds-checked against actions before running, so a click
                    // outside the list does nothing.
                    if (i >= 0 && i < actions.size()) actions.get(i).run();
                })
                .show();
    }

    // status (done/dismissed) due_reminder_save.php-এ
    private static void postStatus(final BaseActivity a, long id, String status,
                                   final String doneMsg, final Runnable onDone) {
        // Posts a status change for one reminder to the same save endpoint used for edits, sending
        // only id and status.
        try {
            JSONObject body = new JSONObject();
            body.put("id", id);
            body.put("status", status);
            a.showProgress(Lang.t(a, "ax_a2a767e8"));
            ApiClient.post(a, "due_reminder_save.php", body, new ApiClient.Cb() {
                @Override public void onOk(JSONObject d) {
                    a.hideProgress();
                    a.toastLong(doneMsg);
                    // A reminder that is done or dismissed should no longer fire, so its alarm is
                    // cancelled before the rest are rescheduled.
                    DueReminderAlarm.cancel(a, id);
                    DueReminderAlarm.rescheduleAll(a);
                    if (onDone != null) onDone.run();
                }
                @Override public void onErr(String m) { a.hideProgress(); a.toastLong(m); }
            });
        } catch (Throwable e) { a.toastLong(Lang.t(a, "due_open_fail")); }
    }
}
