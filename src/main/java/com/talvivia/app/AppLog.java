/*
 * In-memory log of the printing and bridge work, shown live on the bridge setup screen. Lines are
 * time-stamped on add, only the newest MAX are kept, and every access is synchronized because the
 * print paths and BridgePollService write from worker threads.
 */
package com.talvivia.app;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

public final class AppLog {

    private AppLog() {}

    private static final int MAX = 200;
    private static final ArrayDeque<String> LINES = new ArrayDeque<>();

    public static synchronized void add(String line) {
        LINES.addLast(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + "  " + line);
        while (LINES.size() > MAX) LINES.removeFirst();
    }

    /** The kept lines, oldest first, one per line. */
    public static synchronized String text() {
        return TextUtils.join("\n", LINES);
    }
}
