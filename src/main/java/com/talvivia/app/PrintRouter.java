/*
 * Sends print work to one of two kinds of printer: a built-in Sunmi printer service or a classic
 * Bluetooth SPP printer, chosen per call by effectiveType. The public entry points cover plain
 * text, receipt bitmaps with copies, multi-page bitmap jobs, kitchen tickets, barcode labels, a
 * drawer kick and a link test, and each funnels into the Sunmi or Bluetooth helpers below. A Sunmi
 * binding or Bluetooth socket is opened for each job and released in a finally block, so nothing
 * stays connected between calls and only constants are shared. Bitmap routes fall back to a text
 * route only when no page data was sent, which the BT_* result codes and the Sunmi BitmapResult
 * track. Outcomes are written to AppLog and PrintDiag rather than thrown.
 */
package com.talvivia.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PrintRouter {

    /**
     * Standard Serial Port Profile service UUID; every RFCOMM socket in this class (drawer kick,
     * link test, bitmap and text printing) is created against it.
     */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Three-way result of printBluetoothBitmaps. Callers use the before/after split to decide
     * whether a text retry is allowed, since retrying after partial output would print a second,
     * duplicate ticket.
     */
    private static final int BT_OK = 1;
    private static final int BT_FAILED_BEFORE_WRITE = 0;
    private static final int BT_FAILED_AFTER_WRITE = 2;

    private PrintRouter() {}

    /**
     * One label request: before and after are passed with ean13 to the Sunmi legacy label call,
     * and fallbackText is the only field used by the non-Sunmi legacy text route.
     */
    public static class LabelJob {
        public String before  = "";
        public String ean13;
        public String after   = "";
        /** If the printer isn't Sunmi, the label falls back to plain text. */
        public String fallbackText = "";
    }

    /**
     * Print a text block, rendered to a bitmap first; falls back to the text
     * route if the bitmap cannot be made.
     */
    public static boolean print(Context c, String text) {
        try {
            // Width and scale are read from preferences on every call, so a settings change takes
            // effect on the next print without any cached renderer.
            Bitmap bmp = PrintImage.textToBitmap(text, Prefs.getPaperWidth(c), Prefs.getTextScaleFactor(c));
            if (bmp != null) return printBitmap(c, bmp, text);
        } catch (Throwable e) {
            AppLog.add("ছবি হিসেবে প্রিন্ট তৈরি যায়নি, টেক্সট পথে চেষ্টা: " + e.getMessage());
        }
        // Reached when rendering returned null or threw. If the bitmap was built but printBitmap
        // returned false, the method returned above and this text route is not tried.
        return printTextRoute(c, text);
    }

    /**
     * Resolve the effective printer type. "auto" probes for the Sunmi
     * built-in printer service; anything else is taken verbatim.
     */
    private static String effectiveType(Context c) {
        String t = Prefs.getPrinterType(c);
        // Any stored type other than "auto" is returned unchanged, including unknown values, which
        // then match no branch in the callers and end as "no printer".
        if (!"auto".equals(t)) return t;

        // Auto-detect: try Sunmi service binding
        SunmiPrinter s = new SunmiPrinter(c);
        boolean ok = false;
        // In auto mode every call performs this probe; nothing is cached, so one print that falls
        // back from bitmap to text probes again in the text route. A throw from bind is treated as
        // not found.
        try { ok = s.bind(2500); } catch (Throwable ignored) {}
        if (ok) {
            try { s.unbind(); } catch (Throwable ignored) {}
            return "sunmi";
        }
        // No Sunmi service: Bluetooth is chosen only if an address has been saved, otherwise the
        // type becomes none and callers report that no printer is selected.
        return Prefs.getPrinterAddress(c).isEmpty() ? Prefs.TYPE_NONE : Prefs.TYPE_BT;
    }

    /* ----------------------- Cash drawer ----------------------- */

    /**
     * Pop the cash drawer attached to the receipt printer.
     * Returns true if the kick command was delivered.
     */
    public static boolean openDrawer(Context c) {
        try {
            // The outer catch turns any exception, including one from the auto probe, into a
            // logged false, so callers of openDrawer never see a throw.
            String t = effectiveType(c);
            if ("sunmi".equals(t)) {
                SunmiPrinter s = new SunmiPrinter(c);
                // A longer timeout value is passed here than in the auto probe (4000 vs 2500).
                if (!s.bind(4000)) {
                    AppLog.add("ড্রয়ার: Sunmi সার্ভিস পাওয়া যায়নি");
                    return false;
                }
                // The binding is released in finally whether openDrawer returns or throws; the
                // result is whatever the Sunmi service reports.
                try { return s.openDrawer(); }
                finally { s.unbind(); }
            } else if (Prefs.TYPE_BT.equals(t)) {
                return kickBluetoothDrawer(c, Prefs.getPrinterAddress(c));
            }
            AppLog.add("ড্রয়ার: কোনো প্রিন্টার বাছাই করা হয়নি");
            return false;
        } catch (Throwable e) {
            AppLog.add("ড্রয়ার খোলা যায়নি: " + e.getMessage());
            return false;
        }
    }

    /**
     * Write the drawer-kick pulse to a Bluetooth printer over an RFCOMM
     * socket. Only the pulse is sent; no print data.
     */
    private static boolean kickBluetoothDrawer(Context c, String address) {
        // Checked here as well as in effectiveType because a stored Bluetooth type skips the
        // address check done in auto mode.
        if (address == null || address.isEmpty()) {
            AppLog.add("ড্রয়ার: কোনো ব্লুটুথ প্রিন্টার বাছাই করা হয়নি");
            return false;
        }
        BluetoothSocket sock = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                AppLog.add("ড্রয়ার: এই ডিভাইসে ব্লুটুথ নেই");
                return false;
            }
            if (!adapter.isEnabled()) {
                AppLog.add("ড্রয়ার: ব্লুটুথ বন্ধ আছে — চালু করুন");
                return false;
            }
            BluetoothDevice dev = adapter.getRemoteDevice(address);
            // Discovery is cancelled before connecting because an active scan slows down RFCOMM
            // connects; a failure to cancel is ignored and the connect still proceeds.
            try { adapter.cancelDiscovery(); } catch (Exception ignored) {}
            sock = dev.createRfcommSocketToServiceRecord(SPP_UUID);
            sock.connect();
            OutputStream out = sock.getOutputStream();
            // Only the pulse bytes from DrawerKick are written; there is no feed or cut
            // afterwards.
            out.write(DrawerKick.pulse());
            out.flush();
            AppLog.add("ড্রয়ার: ব্লুটুথ কিক পালস পাঠানো হয়েছে: " + Prefs.getPrinterLabel(c));
            return true;
        } catch (Exception e) {
            AppLog.add("ড্রয়ার: ব্লুটুথ কিক ব্যর্থ: " + e.getMessage());
            return false;
        } finally {
            // The socket is closed on every exit path, including the early returns, so the printer
            // is free for the next job.
            if (sock != null) { try { sock.close(); } catch (Exception ignored) {} }
        }
    }

    /* ----------------- Printer connectivity check ----------------- */

    /**
     * Actively verify the receipt printer link without printing anything.
     *   Sunmi      — bind the built-in printer service.
     *   Bluetooth  — open an RFCOMM connection.
     * Returns "" if the printer is reachable, otherwise a human-readable
     * reason.
     */
    public static String testConnection(Context c) {
        // An empty string means reachable; any other value is text ready to show the user, built
        // from Lang keys.
        String t = effectiveType(c);
        if ("sunmi".equals(t)) {
            SunmiPrinter s = new SunmiPrinter(c);
            boolean ok = false;
            try { ok = s.bind(4000); } catch (Throwable ignored) {}
            // The bind detail is read before any unbind so the reason for a failed bind is still
            // available for the message.
            String diag = s.getLastBindDetail();
            if (ok) {
                try { s.unbind(); } catch (Throwable ignored) {}
                return "";
            }
            // Example: a failed bind with detail "timeout" yields the localized unavailable text
            // followed by " (timeout)"; an empty or null detail adds nothing.
            return Lang.t(c, "print_sunmi_unavailable") + (diag == null || diag.isEmpty() ? "" : " (" + diag + ")");
        } else if (Prefs.TYPE_BT.equals(t)) {
            String addr = Prefs.getPrinterAddress(c);
            if (addr == null || addr.isEmpty()) {
                return Lang.t(c, "print_no_bt_printer");
            }
            BluetoothSocket sock = null;
            try {
                BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
                if (ad == null) return Lang.t(c, "print_no_bluetooth");
                if (!ad.isEnabled()) return Lang.t(c, "print_bt_off");
                BluetoothDevice dev = ad.getRemoteDevice(addr);
                try { ad.cancelDiscovery(); } catch (Exception ignored) {}
                sock = dev.createRfcommSocketToServiceRecord(SPP_UUID);
                // A successful connect is the whole test; no bytes are written, and the finally
                // block closes the socket before the empty string reaches the caller.
                sock.connect();
                return "";
            } catch (Exception e) {
                // The exception message sits between the "connect failed" text and two hints about
                // Bluetooth being on and the printer being paired.
                return Lang.t(c, "print_connect_failed")
                        + e.getMessage()
                        + Lang.t(c, "print_bt_check_on")
                        + Lang.t(c, "print_bt_check_paired");
            } finally {
                if (sock != null) { try { sock.close(); } catch (Exception ignored) {} }
            }
        }
        return Lang.t(c, "print_no_printer");
    }

    /* -------------------------- Bitmap -------------------------- */

    /**
     * Print a rendered bitmap on the configured printer; without a bitmap the
     * text route is used.
     */
    public static boolean printBitmap(Context c, Bitmap bmp, String fallbackText) {
        // A null bitmap skips type resolution here; printTextRoute resolves the type itself.
        if (bmp == null) return printTextRoute(c, fallbackText);
        String t = effectiveType(c);
        if ("sunmi".equals(t)) {
            return printSunmiBitmap(c, bmp, fallbackText);
        } else if (Prefs.TYPE_BT.equals(t)) {
            return printBluetoothBitmap(c, bmp, fallbackText);
        }
        AppLog.add("কোনো প্রিন্টার বাছাই করা হয়নি — আগে প্রিন্টার বাছুন");
        PrintDiag.record(c, "none", Lang.t(c, "print_no_printer"));
        return false;
    }

    /**
     * Print a bitmap honouring the configured receipt copy count. The first
     * copy returns the real result; a failure on any later copy is only
     * logged and the job still counts as printed.
     */
    public static boolean printBitmapCopies(Context c, Bitmap bmp, String fallbackText) {
        // A count of 0, 1 or negative prints exactly one copy through printBitmap.
        int copies = Prefs.getPrintCopies(c);
        if (copies <= 1) return printBitmap(c, bmp, fallbackText);
        for (int i = 0; i < copies; i++) {
            if (!printBitmap(c, bmp, fallbackText)) {
                // Example: with 3 copies, a failure on copy 1 returns false, while a failure on
                // copy 2 logs "2/3" plus the failure text and returns true without trying copy 3.
                if (i > 0) {
                    // Later copies stop here, but the job is still confirmed.
                    AppLog.add("" + (i + 1) + "/" + copies
                            + Lang.t(c, "print_copy_failed"));
                    return true;
                }
                return false;
            }
        }
        AppLog.add("প্রিন্ট কপি: " + copies + "টি ছাপা হয়েছে");
        return true;
    }

    /**
     * Print one ready-made paper bitmap through the configured paper printer.
     */
    public static boolean printCustomBitmap(Context c, Bitmap bmp) {
        // A null bitmap gives an empty list, which printBitmapJob rejects with a "no pages"
        // diagnostic instead of printing.
        List<Bitmap> pages  = new ArrayList<>();
        if (bmp != null) pages.add(bmp);
        return printCustomBitmaps(c, pages);
    }

    /**
     * Print every rendered page in sequence.
     */
    public static boolean printCustomBitmaps(Context c, List<Bitmap> pages) {
        return printBitmapJob(c, pages, "custom");
    }

    /**
     * Print locally rendered statement pages. Every page is queued as a
     * bitmap, never as text.
     */
    public static boolean printStatementBitmaps(Context c, List<Bitmap> pages) {
        return printBitmapJob(c, pages, "statement");
    }

    /**
     * Shared by custom and statement printing: source labels the PrintDiag entry. Unlike the
     * single-bitmap route, there is no text fallback here, so a failed job just returns false.
     */
    private static boolean printBitmapJob(Context c,
                                          List<Bitmap> pages,
                                          String source) {
        // Empty or null page lists are recorded as a failure before any printer is resolved, so no
        // probe or connection happens.
        if (pages == null || pages.isEmpty()) {
            PrintDiag.record(c,
                    source,
                    Lang.t(c, "print_no_pages"));
            return false;
        }

        String t = effectiveType(c);
        if ("sunmi".equals(t)) {
            SunmiPrinter s = new SunmiPrinter(c);
            // One binding is held for all pages and released in the finally block, including after
            // an early return inside the loop.
            if (!s.bind(6000)) {
                AppLog.add("Sunmi প্রিন্টার সার্ভিস পাওয়া যায়নি ("
                        + source + ")");
                PrintDiag.record(c, source, Lang.t(c, "print_sunmi_unavailable"));
                return false;
            }

            try {
                for (int index = 0; index < pages.size(); index++) {
                    boolean last = index == pages.size() - 1;
                    // The last page passes 3 and every earlier page passes 2 to printBitmapResult;
                    // labels pass 1.
                    SunmiPrinter.BitmapResult result =
                            s.printBitmapResult(pages.get(index),
                                    last
                                            ? 3
                                            : 2);
                    if (!result.complete()) {
                        StringBuilder detail = new StringBuilder();
                        // Only a first page on which nothing was attempted is reported as "not
                        // started"; any other failure names the 1-based page, e.g. failing on
                        // index 1 of 3 pages writes "2/3, " before the result description.
                        if (result.nothingAttempted() && index == 0) {
                            detail.append(Lang.t(c,
                                    "print_not_started"));
                        } else {
                            detail.append(Lang.t(c, "print_page_failed"))
                                    .append(index + 1)
                                    .append("/")
                                    .append(pages.size())
                                    .append(", ");
                        }
                        detail.append(result.describe(c));
                        PrintDiag.record(c, source, detail.toString());
                        // The remaining pages are not tried after the first incomplete page.
                        return false;
                    }
                }

                // The success diagnostic is written only once every page reported complete.
                PrintDiag.record(c,
                        source,
                        Lang.t(c, "print_pages_printed")
                                + pages.size()
                                + Lang.t(c, "print_pages_unit"));
                return true;
            } finally {
                s.unbind();
            }
        } else if (Prefs.TYPE_BT.equals(t)) {
            int result = printBluetoothBitmaps(c, pages, source);
            if (result == BT_OK) return true;
            // After-write failures return without a second record, since printBluetoothBitmaps
            // already recorded the "stopped midway" entry; only before-write failures get the
            // generic Bluetooth failure entry.
            if (result == BT_FAILED_AFTER_WRITE) return false;
            PrintDiag.record(c, source, Lang.t(c, "print_bt_failed"));
            return false;
        }

        AppLog.add("কোনো প্রিন্টার বাছাই করা হয়নি — আগে প্রিন্টার বাছুন");
        PrintDiag.record(c, source, Lang.t(c, "print_no_printer"));
        return false;
    }

    /**
     * KOT print. Depending on the kitchen mode the bitmap goes either to the
     * receipt printer or to the configured kitchen Bluetooth printer; if no
     * kitchen printer is set, the receipt printer is used. When the kitchen
     * bitmap fails before any bytes were written, plain text is tried.
     */
    public static boolean printKot(Context c, Bitmap bmp, String fallbackText) {
        // A null bitmap fails outright here, unlike printBitmap, which would fall back to text.
        if (bmp == null) return false;
        // Any kitchen mode other than the Bluetooth one sends the ticket through the normal
        // receipt printer path.
        if (!Prefs.KITCHEN_BT.equals(Prefs.getKitchenMode(c))) {
            return printBitmap(c, bmp, fallbackText);
        }
        String addr = Prefs.getKitchenAddress(c);
        // A missing kitchen address is recorded under the kitchen printer label, then the ticket
        // goes to the receipt printer rather than being dropped.
        if (addr == null || addr.isEmpty()) {
            AppLog.add("কিচেন প্রিন্টার বাছাই করা হয়নি — রসিদের প্রিন্টার পথে KOT");
            PrintDiag.record(c, Lang.t(c, "kitchen_printer"), Lang.t(c, "print_kitchen_not_set"));
            return printBitmap(c, bmp, fallbackText);
        }
        List<Bitmap> pages = new ArrayList<>();
        pages.add(bmp);
        // The kitchen address is passed explicitly, so the receipt printer preference is not used
        // on this path.
        int result = printBluetoothBitmaps(
                c, pages, Lang.t(c, "kitchen_printer"), addr);
        if (result == BT_OK) return true;
        // A text retry goes to the same kitchen address and only when no page bytes were sent, so
        // a half-printed ticket is never followed by a second text copy.
        if (result == BT_FAILED_BEFORE_WRITE) {
            AppLog.add("কিচেন ছবি প্রিন্ট ব্যর্থ, টেক্সট পথে চেষ্টা");
            return printBluetooth(c, fallbackText, addr);
        }
        return false;
    }

    /* -------------------------- Labels -------------------------- */

    /**
     * Print barcode labels. Labels are rendered to bitmaps first and printed
     * on Sunmi or Bluetooth; if that path fails early, the legacy label
     * route is tried.
     */
    public static boolean printLabels(Context c, List<LabelJob> labels) {
        // Null or empty input returns false without logging or probing the printer.
        if (labels == null || labels.isEmpty()) return false;

        try {
            List<Bitmap> pages = new ArrayList<>();
            for (LabelJob label : labels) {
                // All labels are rendered before any printer is contacted; one null render throws,
                // and the catch below sends the whole batch to the legacy route.
                Bitmap bitmap = LabelImage.render(
                        label, Prefs.getPaperWidth(c));
                if (bitmap == null) {
                    throw new IllegalStateException(Lang.t(c,
                            "label_render_failed"));
                }
                pages.add(bitmap);
            }

            String t = effectiveType(c);
            if ("sunmi".equals(t)) {
                SunmiPrinter s = new SunmiPrinter(c);
                if (!s.bind(6000)) {
                    AppLog.add("Sunmi প্রিন্টার সার্ভিস পাওয়া যায়নি "
                            + "(লেবেল)");
                    PrintDiag.record(c,
                            "sunmi-label-bitmap",
                            Lang.t(c, "print_sunmi_unavailable"));
                    return false;
                }

                // Assigned inside the try; if a printed label returns false inside the loop, the
                // finally still unbinds and this value is never read.
                boolean allPrinted;
                try {
                    int printed = 0;
                    boolean firstLabel = true;
                    for (Bitmap bitmap : pages) {
                        SunmiPrinter.BitmapResult result =
                                s.printBitmapResult(
                                        bitmap,
                                        1);
                        if (!result.complete()) {
                            // Only a failure on the very first label with nothing attempted breaks
                            // out to the legacy route; later failures return false, so earlier
                            // labels are not printed twice.
                            if (result.nothingAttempted()
                                    && firstLabel) {
                                AppLog.add("Sunmi লেবেল ছবি প্রিন্ট শুরুই "
                                        + "হয়নি, পুরনো পথে চেষ্টা: "
                                        + result.describe(c));
                                // After the break, printed is still 0, so allPrinted is false and
                                // execution falls through to printLabelsLegacy once the binding is
                                // released.
                                break;
                            }
                            AppLog.add("Sunmi লেবেল ছবি প্রিন্ট মাঝপথে "
                                    + "ব্যর্থ (" + result.describe(c)
                                    + Lang.t(c, "print_stopped_midway"));
                            PrintDiag.record(
                                    c,
                                    "sunmi-label-bitmap",
                                    Lang.t(c, "print_labels_partial")
                                            + printed
                                            + "/"
                                            + pages.size()
                                            + Lang.t(c, "print_failed_at")
                                            + result.describe(c));
                            return false;
                        }

                        printed++;
                        firstLabel = false;
                    }

                    // Because every incomplete label either breaks or returns, this is false only
                    // on the break path.
                    allPrinted = printed == pages.size();
                    if (allPrinted) {
                        PrintDiag.record(
                                c,
                                "sunmi-label-bitmap",
                                Lang.t(c, "print_labels_printed")
                                        + printed
                                        + Lang.t(c, "print_labels_unit"));
                    }
                } finally {
                    s.unbind();
                }
                // Not all printed only when the first label never started; control then leaves the
                // if chain and reaches the legacy route below.
                if (allPrinted) return true;
            } else if (Prefs.TYPE_BT.equals(t)) {
                int result = printBluetoothBitmaps(
                        c, pages, "bt-label-bitmap");
                if (result == BT_OK) return true;
                // Partial Bluetooth output stops here; only a before-write failure falls through
                // to the legacy route.
                if (result == BT_FAILED_AFTER_WRITE) return false;
                AppLog.add("ব্লুটুথ লেবেল ছবি প্রিন্ট ব্যর্থ, টেক্সট পথে "
                        + "চেষ্টা");
            } else {
                AppLog.add("কোনো প্রিন্টার বাছাই করা হয়নি — আগে প্রিন্টার বাছুন");
                PrintDiag.record(c, "none", Lang.t(c, "print_no_printer"));
                return false;
            }
        } catch (Throwable error) {
            // Catches render failures and any exception from the printer paths above, so the
            // legacy route is the last resort for both.
            AppLog.add("লেবেল ছবি তৈরি যায়নি, পুরনো পথে চেষ্টা: "
                    + error.getMessage());
        }
        return printLabelsLegacy(c, labels);
    }

    /** Legacy text-command label renderer used only when bitmap path is unavailable. */
    private static boolean printLabelsLegacy(Context c, List<LabelJob> labels) {
        // The type is resolved again, so in auto mode this repeats the Sunmi probe.
        String t = effectiveType(c);
        if ("sunmi".equals(t)) {
            SunmiPrinter s = new SunmiPrinter(c);
            if (!s.bind(6000)) {
                AppLog.add("Sunmi প্রিন্টার সার্ভিস পাওয়া যায়নি (লেবেল)");
                return false;
            }
            try {
                // Each label is a separate printLabel call; an exception on one label skips the
                // rest and returns false, with earlier labels already printed.
                for (LabelJob lj : labels) {
                    s.printLabel(lj.before, lj.ean13, lj.after);
                }
                PrintDiag.record(c, Lang.t(c, "print_label_legacy"),
                        Lang.t(c, "print_labels_printed") + labels.size()
                        + Lang.t(c, "print_labels_unit"));
            } catch (Exception e) {
                AppLog.add("Sunmi লেবেল প্রিন্ট ব্যর্থ: " + e.getMessage());
                PrintDiag.record(c, Lang.t(c, "print_label_legacy"),
                        Lang.t(c, "print_error") + e.getMessage());
                return false;
            } finally { s.unbind(); }
            return true;
        }
        // Non-Sunmi types print all fallback texts as one block with one line per label; the type
        // is resolved once more inside printTextRoute, which reports "no printer" when none is
        // set.
        StringBuilder sb = new StringBuilder();
        for (LabelJob lj : labels) {
            sb.append(lj.fallbackText).append("\n");
        }
        return printTextRoute(c, sb.toString());
    }

    /* ----------------------- Receipt routing ----------------------- */

    private static boolean printSunmiBitmap(Context c, Bitmap bmp, String fallbackText) {
        // Receipt route for Sunmi: bitmap first, then text through the same binding only if the
        // bitmap was never attempted.
        SunmiPrinter s = new SunmiPrinter(c);
        if (!s.bind(6000)) {
            String diag = s.getLastBindDetail();
            AppLog.add("Sunmi প্রিন্টার সার্ভিস পাওয়া যায়নি"
                    + (diag == null || diag.isEmpty() ? "" : " (" + diag + ")"));
            PrintDiag.record(c, "sunmi-bitmap", Lang.t(c, "print_sunmi_unavailable"));
            return false;
        }

        try {
            SunmiPrinter.BitmapResult result =
                    s.printBitmapResult(
                            bmp,
                            3);
            // A complete result records the description from BitmapResult alongside the "bitmap
            // sent" text.
            if (result.complete()) {
                PrintDiag.record(c,
                        "sunmi-bitmap",
                        Lang.t(c, "print_bitmap_sent")
                                + result.describe(c));
                return true;
            }

            // Once any part of the bitmap was attempted, no text is printed, to avoid a second
            // partial receipt.
            if (!result.nothingAttempted()) {
                AppLog.add("Sunmi ছবি প্রিন্ট মাঝপথে ব্যর্থ ("
                        + result.describe(c)
                        + Lang.t(c, "print_stopped_midway"));
                PrintDiag.record(c,
                        "sunmi-bitmap",
                        Lang.t(c, "print_bitmap_failed")
                                + result.describe(c));
                return false;
            }

            // Nothing was attempted, so the text fallback runs while the service is still bound,
            // avoiding a second bind.
            AppLog.add("Sunmi ছবি প্রিন্ট শুরুই হয়নি ("
                    + result.describe(c)
                    + Lang.t(c, "print_trying_text"));

            try {
                // A null fallbackText is passed to the service unchanged; any exception is caught
                // below and reported as a failure.
                s.printText(fallbackText);
                PrintDiag.record(c, Lang.t(c, "print_text_fallback"),
                        Lang.t(c, "print_text_sent"));
            } catch (Exception e) {
                AppLog.add("Sunmi প্রিন্ট ব্যর্থ: " + e.getMessage());
                PrintDiag.record(c, Lang.t(c, "print_text_fallback"),
                        Lang.t(c, "print_error") + e.getMessage());
                return false;
            }
            return true;
        } finally {
            // Every return in this method passes through here, so the binding is released on
            // success, partial failure and text fallback alike.
            s.unbind();
        }
    }

    /**
     * The bitmap is wrapped as a one-page job so it shares the raster and pacing code with
     * multi-page jobs.
     */
    private static boolean printBluetoothBitmap(Context c, Bitmap bmp, String fallbackText) {
        List<Bitmap> pages = new ArrayList<>();
        pages.add(bmp);
        int result = printBluetoothBitmaps(
                c, pages, "bt-bitmap");
        if (result == BT_OK) return true;
        // The text retry uses the default printer address, the same one the bitmap attempt used.
        if (result == BT_FAILED_BEFORE_WRITE) {
            AppLog.add("ব্লুটুথ ছবি প্রিন্ট ব্যর্থ, টেক্সট পথে চেষ্টা");
            return printBluetooth(c, fallbackText);
        }
        return false;
    }

    /**
     * Print one or more bitmaps to Bluetooth thermal paper as one RFCOMM job.
     * Returns BT_OK on success, BT_FAILED_AFTER_WRITE if a failure happened
     * once page data had started to be written, else BT_FAILED_BEFORE_WRITE.
     */
    private static int printBluetoothBitmaps(Context c,
                                             List<Bitmap> pages,
                                             String diagnosticSource) {
        // Uses the receipt printer address from preferences; printKot calls the four-argument
        // overload directly with the kitchen address.
        return printBluetoothBitmaps(
                c, pages, diagnosticSource, Prefs.getPrinterAddress(c));
    }

    private static int printBluetoothBitmaps(Context c,
                                             List<Bitmap> pages,
                                             String diagnosticSource,
                                             String addr) {
        BluetoothSocket sock = null;
        // Stays false through adapter checks, device lookup and connect, so any failure in those
        // steps counts as before-write.
        boolean writeStarted = false;
        try {
            BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
            if (ad == null) {
                AppLog.add("এই ডিভাইসে ব্লুটুথ নেই");
                return BT_FAILED_BEFORE_WRITE;
            }
            if (!ad.isEnabled()) {
                AppLog.add("ব্লুটুথ বন্ধ আছে — চালু করুন");
                return BT_FAILED_BEFORE_WRITE;
            }

            // An invalid address makes getRemoteDevice throw, which the catch below reports as a
            // before-write failure.
            BluetoothDevice dev = ad.getRemoteDevice(addr);
            try { ad.cancelDiscovery(); } catch (Exception ignored) {}
            sock = dev.createRfcommSocketToServiceRecord(SPP_UUID);
            sock.connect();

            OutputStream out = sock.getOutputStream();
            int paced = 0;
            int raster = 0;
            for (Bitmap page : pages) {
                // Set before the raster is built, so an exception from escposRaster on the first
                // page is also reported as after-write.
                writeStarted = true;
                byte[] rasterBytes = PrintImage.escposRaster(page);
                // The raster goes out through BtPacedWrite, and the returned count is added up for
                // the log and diagnostic; raster sums the raw byte lengths, e.g. two pages of 4000
                // and 6000 bytes give 10000.
                paced += BtPacedWrite.write(out, rasterBytes);
                raster += rasterBytes.length;
                // The same three bytes follow every page, so each page is separated before the
                // next raster starts.
                out.write(new byte[]{0x1B, 0x64, 0x03});
            }

            // The tail is written once for the whole job, after the last page, so a multi-page job
            // gets at most one cut sequence.
            out.write(btTailCut(c));
            out.flush();
            AppLog.add("ব্লুটুথ প্রিন্ট পাঠানো হয়েছে: "
                    + Prefs.getPrinterLabel(c)
                    + Lang.t(c, "print_bt_raster")
                    + raster
                    + Lang.t(c, "print_bt_bytes")
                    + paced
                    + Lang.t(c, "print_bt_chunks"));
            PrintDiag.record(c, diagnosticSource,
                    Lang.t(c, "print_pages_printed")
                            + pages.size()
                            + Lang.t(c, "print_pages_unit")
                            + Lang.t(c, "print_bt_paced")
                            + paced
                            + Lang.t(c, "print_bt_chunks"));
            return BT_OK;
        } catch (Exception e) {
            AppLog.add("ব্লুটুথ ছবি প্রিন্ট ব্যর্থ ("
                    + Prefs.getPrinterLabel(c) + "): "
                    + e.getMessage()
                    + Lang.t(c, "print_bt_check_on"));
            // Only the after-write case records a diagnostic here; before-write callers record or
            // retry as they choose.
            if (writeStarted) {
                PrintDiag.record(c,
                        diagnosticSource,
                        Lang.t(c, "print_stopped_midway")
                                + e.getMessage());
                return BT_FAILED_AFTER_WRITE;
            }
            return BT_FAILED_BEFORE_WRITE;
        } finally {
            if (sock != null) {
                try { sock.close(); } catch (Exception ignored) {}
            }
        }
    }

    private static byte[] btTailCut(Context c) {
        // With auto-cut off an empty array is returned, so callers can write the tail without
        // checking the setting themselves.
        if (!Prefs.isAutoCut(c)) return new byte[0];
        return new byte[]{0x1D, 0x56, 0x42, 0x00};
    }

    /**
     * Text-only route (no bitmap). Sunmi or Bluetooth only.
     */
    private static boolean printTextRoute(Context c, String text) {
        // Used when no bitmap exists or rendering failed; the type is resolved again here rather
        // than passed in.
        String t = effectiveType(c);
        if ("sunmi".equals(t)) {
            return printSunmi(c, text);
        } else if (Prefs.TYPE_BT.equals(t)) {
            return printBluetooth(c, text);
        }
        AppLog.add("কোনো প্রিন্টার বাছাই করা হয়নি — আগে প্রিন্টার বাছুন");
        return false;
    }

    /**
     * Sunmi built-in printer, text route.
     */
    private static boolean printSunmi(Context c, String text) {
        // Unlike printSunmiBitmap, a failed bind here only logs and writes no PrintDiag entry.
        SunmiPrinter s = new SunmiPrinter(c);
        if (!s.bind(6000)) {
            String diag = s.getLastBindDetail();
            AppLog.add("Sunmi প্রিন্টার সার্ভিস পাওয়া যায়নি"
                    + (diag == null || diag.isEmpty() ? "" : " (" + diag + ")"));
            return false;
        }
        // The success diagnostic is recorded only if printText returned without throwing; unbind
        // runs in finally in both cases.
        try { s.printText(text); PrintDiag.record(c, "sunmi-text", Lang.t(c, "print_text_sent")); }
        catch (Exception e) {
            AppLog.add("Sunmi প্রিন্ট ব্যর্থ: " + e.getMessage());
            PrintDiag.record(c, "sunmi-text", Lang.t(c, "print_error") + e.getMessage());
            return false;
        } finally { s.unbind(); }
        return true;
    }

    /**
     * Classic Bluetooth SPP thermal printer. Connect by MAC via RFCOMM,
     * write plain text, then the configured tail bytes.
     */
    private static boolean printBluetooth(Context c, String text) {
        // Receipt text goes to the saved printer address; printKot and printBluetoothBitmap's
        // retry reach the three-argument form directly.
        return printBluetooth(c, text, Prefs.getPrinterAddress(c));
    }

    private static boolean printBluetooth(Context c, String text, String addr) {
        BluetoothSocket sock = null;
        try {
            BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
            if (ad == null) {
                AppLog.add("এই ডিভাইসে ব্লুটুথ নেই");
                return false;
            }
            if (!ad.isEnabled()) {
                AppLog.add("ব্লুটুথ বন্ধ আছে — চালু করুন");
                return false;
            }
            BluetoothDevice dev = ad.getRemoteDevice(addr);
            try { ad.cancelDiscovery(); } catch (Exception ignored) {}
            sock = dev.createRfcommSocketToServiceRecord(SPP_UUID);
            sock.connect();
            OutputStream out = sock.getOutputStream();
            // A null text still prints: it becomes an empty body, then a single newline, followed
            // by the per-page trailer and tail.
            String body = text == null ? "" : text;
            // A trailing newline is ensured so the last line is printed before the trailing bytes;
            // e.g. "Total 50" is sent as "Total 50\n".
            if (!body.endsWith("\n")) body += "\n";
            // Text is encoded as UTF-8 and sent through the same paced writer as the raster data.
            BtPacedWrite.write(out, body.getBytes(StandardCharsets.UTF_8));
            // The same trailing bytes as the bitmap route follow the text, then the optional cut
            // from btTailCut.
            out.write(new byte[]{0x1B, 0x64, 0x03});
            out.write(btTailCut(c));
            out.flush();
            AppLog.add("ব্লুটুথ প্রিন্ট পাঠানো হয়েছে: " + Prefs.getPrinterLabel(c));
            PrintDiag.record(c, "bt-text", Lang.t(c, "print_text_sent"));
            return true;
        } catch (Exception e) {
            AppLog.add("ব্লুটুথ প্রিন্ট ব্যর্থ ("
                    + Prefs.getPrinterLabel(c) + "): " + e.getMessage()
                    + Lang.t(c, "print_bt_check_on"));
            PrintDiag.record(c, "bt-text", Lang.t(c, "print_error") + e.getMessage());
            return false;
        } finally {
            if (sock != null) {
                try { sock.close(); } catch (Exception ignored) {}
            }
        }
    }
}
