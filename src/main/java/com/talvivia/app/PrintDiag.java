/*
 * Writes one line about the latest print attempt to last_print.txt in the app's files directory,
 * replacing the previous record, and also adds it to AppLog behind a fixed prefix. read() returns
 * that line, or "" when there is none. Errors while writing or reading the file are swallowed, so
 * a failed record never interrupts printing.
 */
package com.talvivia.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A one-line record of the most recent receipt-print attempt: which path ran
 * and what it reported. AppLog also receives a breadcrumb.
 */
public final class PrintDiag {
    private PrintDiag() {}
    private static final String FILE_NAME = "last_print.txt";

    /** Record the latest attempt (also drops a breadcrumb into the app log). */
    public static void record(Context ctx, String method, String result) {
        // Day-month-year with a 12-hour clock and AM/PM marker; Locale.US keeps the digits and
        // marker fixed whatever the device language.
        String ts = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US).format(new Date());
        // Example: method "usb" with result "ok" gives "<time> · usb · ok"; a null or empty result
        // drops the last part.
        String line = ts + " · " + method + (result == null || result.isEmpty() ? "" : " · " + result);
        AppLog.add("শেষ প্রিন্ট: " + line);
        try {
            File f = new File(ctx.getApplicationContext().getFilesDir(), FILE_NAME);
            // Append mode false truncates the file, so only the newest line is kept.
            FileOutputStream out = new FileOutputStream(f, false);  // overwrite — one record
            try {
                out.write(line.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Throwable ignored) {}
    }

    /** Latest record as text, or "" if nothing has been recorded. */
    public static String read(Context ctx) {
        try {
            File f = new File(ctx.getApplicationContext().getFilesDir(), FILE_NAME);
            if (!f.exists()) return "";
            FileInputStream in = new FileInputStream(f);
            // The buffer holds at most 2048 bytes and is filled by a single read. A count of 0 or
            // -1 returns "", and the text is decoded as UTF-8 and trimmed.
            byte[] buf = new byte[(int) Math.min(f.length(), 2048)];
            int n;
            try {
                n = in.read(buf);
            } finally {
                in.close();
            }
            return n > 0 ? new String(buf, 0, n, "UTF-8").trim() : "";
        } catch (Throwable e) { return ""; }
    }
}
