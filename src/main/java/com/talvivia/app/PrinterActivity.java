/*
 * Lets the user pick and configure the receipt printer: the printer type (built-in, auto, or a
 * paired or discovered Bluetooth device), paper width, text size, copies, auto-print and auto-cut,
 * a kitchen printer, and cash drawer options. Each choice is written to Prefs and logged to
 * AppLog. A refresh method then re-reads Prefs and redraws the labels and switches, so the screen
 * shows what is stored rather than what local fields hold. Slow work runs on new threads and posts
 * results back with runOnUiThread: the connection test, the test print, opening the drawer and the
 * SunmiPrinter bind probe. Bluetooth devices fill the parallel labels and addresses lists behind
 * one ListView adapter. Bonded devices are added once the permissions allow it, and discovered
 * devices arrive through foundReceiver, which onDestroy unregisters.
 */
package com.talvivia.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Printer settings and Bluetooth pairing.
 */
public class PrinterActivity extends Activity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * any value works as long as both places use this constant.
     */
    private static final int REQ_PERMS = 41;

    private TextView tvCurrent, tvLastPrint, tvSunmiState, tvBtState, tvPaper, tvTextSize, tvCopies;
    private Switch swAutoPrint, swAutoCut, swAutoKot;
    private TextView tvKitchenCurrent;
    /**
     * True from the first tap on the kitchen Bluetooth button until a device is tapped, the button
     * is tapped again, or "same" is chosen; while it is set, a tap in the device list saves the
     * kitchen printer instead of the receipt printer.
     */
    private boolean pickingKitchen = false;
    private Button btnTestConn, btnTestPrint;
    private android.widget.SeekBar seekText;
    private TextView tvCustomVal;
    /**
     * Index-parallel with addresses: row i of the list view shows labels[i] and saves
     * addresses[i], so the two lists must always be added to and cleared together, as
     * addDeviceQuiet and loadBonded do.
     */
    private final List<String> labels = new ArrayList<>();
    private final List<String> addresses = new ArrayList<>();
    /**
     * Built directly over labels, so edits to that list only appear on screen after
     * notifyDataSetChanged.
     */
    private ArrayAdapter<String> adapter;
    /**
     * Lets startScan register foundReceiver only once however many scans are started, and lets
     * onDestroy unregister only when a registration exists.
     */
    private boolean receiverRegistered = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_printer);
        Ui.applyInsets(this);   // pad under the status bar / above the nav bar

        // Theming the view tree replaces the switches' backgrounds, so keep the
        // originals and put them back afterwards.
        Switch swPaper = (Switch) findViewById(R.id.swAutoPrint);
        // Backgrounds are captured before themeTree runs; when a switch is missing from the layout
        // its value is null and nothing is restored for it.
        Drawable orig1 = swPaper == null ? null : swPaper.getBackground();
        Switch swCut = (Switch) findViewById(R.id.swAutoCut);
        Drawable orig2 = swCut == null ? null : swCut.getBackground();
        Switch swKot = (Switch) findViewById(R.id.swAutoKot);
        Drawable orig3 = swKot == null ? null : swKot.getBackground();
        Ui.ensureTheme(this);
        View content = findViewById(android.R.id.content);
        if (content instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) content;
            if (group.getChildCount() > 0) {
                View root = group.getChildAt(0);
                // Only the first child of the content frame, the inflated layout root, gets the
                // root drawable; themeTree then walks the views below it.
                root.setBackground(Ui.rootDrawable(this));
                Ui.themeTree(this, root);
            }
        }
        // The restore must come after themeTree, otherwise theming would overwrite these
        // backgrounds again.
        if (swPaper != null && orig1 != null) { swPaper.setBackground(orig1); swPaper.setTextColor(Ui.INK); }
        if (swCut != null && orig2 != null) { swCut.setBackground(orig2); swCut.setTextColor(Ui.INK); }
        if (swKot != null && orig3 != null) { swKot.setBackground(orig3); swKot.setTextColor(Ui.INK); }
        tvCurrent = (TextView) findViewById(R.id.tvCurrent);
        tvLastPrint = (TextView) findViewById(R.id.tvLastPrint);
        tvSunmiState = (TextView) findViewById(R.id.tvSunmiState);
        tvBtState = (TextView) findViewById(R.id.tvBtState);

        Button btnSunmi = (Button) findViewById(R.id.btnSunmi);
        Button btnAuto = (Button) findViewById(R.id.btnAuto);
        Button btnScan = (Button) findViewById(R.id.btnScan);
        if (btnSunmi != null) btnSunmi.setTag("guide:printer_type");
        if (btnScan != null) btnScan.setTag("guide:printer_pair");
        tvPaper = (TextView) findViewById(R.id.tvPaper);
        Button btnP58 = (Button) findViewById(R.id.btnPaper58);
        Button btnP80 = (Button) findViewById(R.id.btnPaper80);
        btnTestConn = (Button) findViewById(R.id.btnTestConn);
        btnTestPrint = (Button) findViewById(R.id.btnTestPrint);
        if (btnTestPrint != null) btnTestPrint.setTag("guide:printer_test");
        tvTextSize = (TextView) findViewById(R.id.tvTextSize);
        tvCustomVal = (TextView) findViewById(R.id.tvCustomVal);
        tvCopies = (TextView) findViewById(R.id.tvCopies);
        seekText = (android.widget.SeekBar) findViewById(R.id.seekText);
        swAutoPrint = (Switch) findViewById(R.id.swAutoPrint);
        swAutoCut = (Switch) findViewById(R.id.swAutoCut);
        tvKitchenCurrent = (TextView) findViewById(R.id.tvKitchenCurrent);
        swAutoKot = (Switch) findViewById(R.id.swAutoKot);
        { TextView tvTitle = (TextView) findViewById(R.id.tvTitle); if (tvTitle != null) tvTitle.setText(Lang.t(this, "printer_management")); }
        { TextView tv = (TextView) findViewById(R.id.tvAutoHint); if (tv != null) tv.setText(Lang.t(this, "printer_auto_hint")); }
        // btnTestConn and btnTestPrint are used here and in doConnectTest and doTestPrint without
        // null checks, so the layout must provide both.
        btnTestConn.setText(Lang.t(this, "connect_test"));
        btnTestPrint.setText(Lang.t(this, "test_print"));
        ((Button) findViewById(R.id.btnSizeS)).setText(Lang.t(this, "size_small"));
        ((Button) findViewById(R.id.btnSizeM)).setText(Lang.t(this, "size_medium"));
        ((Button) findViewById(R.id.btnSizeL)).setText(Lang.t(this, "size_large"));
        ((Button) findViewById(R.id.btnSizeCustom)).setText(Lang.t(this, "size_custom"));
        { TextView tv = (TextView) findViewById(R.id.tvCustomHint); if (tv != null) tv.setText(Lang.t(this, "custom_size_hint")); }
        swAutoPrint.setText(Lang.t(this, "auto_print"));
        { TextView tv = (TextView) findViewById(R.id.tvAutoPrintHint); if (tv != null) tv.setText(Lang.t(this, "auto_print_hint")); }
        if (swAutoCut != null) swAutoCut.setText(Lang.t(this, "auto_cut"));
        { TextView tv = (TextView) findViewById(R.id.tvAutoCutHint); if (tv != null) tv.setText(Lang.t(this, "auto_cut_hint")); }
        { TextView t = (TextView) findViewById(R.id.tvKitchenTitle); if (t != null) t.setText("\uD83C\uDF73 " + Lang.t(this, "kitchen_printer")); }
        ((Button) findViewById(R.id.btnKitchenSame)).setText(Lang.t(this, "kitchen_same"));
        ((Button) findViewById(R.id.btnKitchenBt)).setText(Lang.t(this, "kitchen_bt"));
        if (swAutoKot != null) swAutoKot.setText(Lang.t(this, "auto_kot"));
        { TextView t = (TextView) findViewById(R.id.tvAutoKotHint); if (t != null) t.setText(Lang.t(this, "auto_kot_hint")); }
        if (btnSunmi != null) btnSunmi.setText(Lang.t(this, "ax_2f5bd995"));
        if (btnAuto != null) btnAuto.setText(Lang.t(this, "ax_d7ee00bc"));
        if (btnP58 != null) btnP58.setText(Lang.t(this, "ax_833c754e"));
        if (btnP80 != null) btnP80.setText(Lang.t(this, "ax_a4fc63cd"));
        { TextView t = (TextView) findViewById(R.id.tvPaperHint); if (t != null) t.setText(Lang.t(this, "ax_0ed06dfc")); }
        { TextView t = (TextView) findViewById(R.id.tvKitchenHint); if (t != null) t.setText(Lang.t(this, "ax_f94fb64d")); }
        if (btnScan != null) btnScan.setText(Lang.t(this, "ax_de382889"));
        { TextView t = (TextView) findViewById(R.id.tvDevicesHint); if (t != null) t.setText(Lang.t(this, "ax_f94f1757")); }

        ((Button) findViewById(R.id.btnCopy1)).setText(Ui.digits(this, "1"));
        ((Button) findViewById(R.id.btnCopy2)).setText(Ui.digits(this, "2"));
        ((Button) findViewById(R.id.btnCopy3)).setText(Ui.digits(this, "3"));
        // Paper width: 384 px for 58 mm, 576 px for 80 mm.
        btnP58.setOnClickListener(v -> {
            // Each width button stores a pixel width, then refreshCurrent redraws the paper label
            // from Prefs.getPaperLabel and every other setting from Prefs.
            Prefs.setPaperWidth(this, 384);
            AppLog.add("কাগজের মাপ: ৫৮ মিমি");
            refreshCurrent();
        });
        btnP80.setOnClickListener(v -> {
            Prefs.setPaperWidth(this, 576);
            AppLog.add("কাগজের মাপ: ৮০ মিমি");
            refreshCurrent();
        });

        ListView lv = (ListView) findViewById(R.id.lvDevices);
        lv.setBackgroundColor(Ui.CARD);
        adapter = Ui.themedAdapter(this, android.R.layout.simple_list_item_1, labels);
        lv.setAdapter(adapter);
        // Tapping a device saves it as the receipt printer, or as the kitchen
        // printer while a kitchen pick is in progress.
        lv.setOnItemClickListener((parent, view, position, id) -> {
            // Labels are "name\naddress"; keep only the name.
            String address = addresses.get(position);
            // For a label "Printer\n00:11:22:33:44:55" the name becomes "Printer"; a label without
            // a newline is kept whole.
            String info = labels.get(position);
            if (info.contains("\n")) info = info.substring(0, info.indexOf('\n'));
            // A kitchen pick is one-shot: the flag is cleared before saving, so the next tap goes
            // back to choosing the receipt printer.
            if (pickingKitchen) {
                pickingKitchen = false;
                Prefs.saveKitchenBt(this, address, info);
                AppLog.add("কিচেন প্রিন্টার বাছাই: " + info + " (" + address + ")");
                Toast.makeText(this, Lang.t(this, "kitchen_printer") + ": " + info, Toast.LENGTH_SHORT).show();
                refreshCurrent();
                return;
            }
            // Stores type "bt" with the tapped row's address and name; refreshCurrent then shows
            // the new label and the Bluetooth state line.
            Prefs.savePrinter(this, "bt", address, info);
            AppLog.add("প্রিন্টার বাছাই: " + info + " (" + address + ")");
            Toast.makeText(this, Lang.t(this, "ax_4fef9b3c") + info, Toast.LENGTH_SHORT).show();
            refreshCurrent();
        });

        // Kitchen printer: the receipt printer again, or a separate Bluetooth printer.
        findViewById(R.id.btnKitchenSame).setOnClickListener(v -> {
            // Choosing "same" also ends any pick in progress, so a later device tap cannot
            // overwrite this choice.
            pickingKitchen = false;
            Prefs.saveKitchenSame(this);
            AppLog.add("কিচেন প্রিন্টার: রসিদের প্রিন্টারই");
            refreshCurrent();
        });
        findViewById(R.id.btnKitchenBt).setOnClickListener(v -> {
            // A second tap while picking acts as cancel; refreshKitchen switches the button text
            // back from "cancel" and redraws the kitchen line.
            if (pickingKitchen) {
                pickingKitchen = false;
                refreshKitchen();
                return;
            }
            pickingKitchen = true;
            Toast.makeText(this, Lang.t(this, "kitchen_pick_hint"), Toast.LENGTH_LONG).show();
            refreshKitchen();
        });
        if (swAutoKot != null) {
            // refreshKitchen calls setChecked only when the stored value differs, which fires this
            // listener, so it writes back the same stored value and logs it.
            swAutoKot.setOnCheckedChangeListener((sw, isChecked) -> {
                Prefs.setAutoKot(this, isChecked);
                AppLog.add("অটো KOT: " + (isChecked ? "চালু" : "বন্ধ"));
            });
        }
        btnSunmi.setOnClickListener(v -> {
            // The built-in type is saved with an empty address, since no Bluetooth device is
            // involved.
            Prefs.savePrinter(this, "sunmi", "", "Sunmi Inner Printer");
            AppLog.add("প্রিন্টার বাছাই: Sunmi Inner Printer");
            Toast.makeText(this, Lang.t(this, "ax_5e93159a"), Toast.LENGTH_SHORT).show();
            refreshCurrent();
        });
        btnAuto.setOnClickListener(v -> {
            // Auto mode keeps the currently saved address and name, so a Bluetooth printer chosen
            // earlier stays recorded under the new type.
            Prefs.savePrinter(this, "auto", Prefs.getPrinterAddress(this), Prefs.getPrinterName(this));
            AppLog.add("প্রিন্টার বাছাই: অটো");
            Toast.makeText(this, Lang.t(this, "ax_66b1c2d7"), Toast.LENGTH_SHORT).show();
            refreshCurrent();
        });

        // ---- connect test ----
        btnTestConn.setOnClickListener(v -> doConnectTest());
        // ---- test print ----
        btnTestPrint.setOnClickListener(v -> doTestPrint());
        // ---- text size: 3 presets + exact pixel slider ----
        findViewById(R.id.btnSizeS).setOnClickListener(v -> setSizeMode("S"));
        findViewById(R.id.btnSizeM).setOnClickListener(v -> setSizeMode("M"));
        findViewById(R.id.btnSizeL).setOnClickListener(v -> setSizeMode("L"));
        findViewById(R.id.btnSizeCustom).setOnClickListener(v -> setSizeMode("C"));
        // The slider covers custom pixel sizes with an offset of 20, and refreshTextSize maps
        // stored pixels back the other way.
        seekText.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(android.widget.SeekBar s, int p, boolean fromUser) {
                int px = p + 20; // slider progress 0 is 20 px
                if (tvCustomVal != null)
                    tvCustomVal.setText(Lang.t(PrinterActivity.this, "size_custom") + ": " + px + "px");
                // Only user drags are stored. When refreshTextSize moves the slider itself,
                // fromUser is false, so nothing is written and no update loop starts.
                if (fromUser) {
                    Prefs.setTextCustomPx(PrinterActivity.this, px);
                    // Dragging also switches the mode to custom: for example, progress 10 stores
                    // 30 px and mode "C".
                    Prefs.setTextSizeMode(PrinterActivity.this, "C");
                    refreshTextSize();
                }
            }
            @Override public void onStartTrackingTouch(android.widget.SeekBar s) { }
            @Override public void onStopTrackingTouch(android.widget.SeekBar s) { }
        });
        // ---- print copies ----
        findViewById(R.id.btnCopy1).setOnClickListener(v -> setCopies(1));
        findViewById(R.id.btnCopy2).setOnClickListener(v -> setCopies(2));
        findViewById(R.id.btnCopy3).setOnClickListener(v -> setCopies(3));
        // Like the other switches, refreshCurrent may trigger this through setChecked, which
        // re-stores the value it just read from Prefs.
        swAutoPrint.setOnCheckedChangeListener((sw, isChecked) -> {
            Prefs.setAutoPrint(this, isChecked);
            AppLog.add("অটো প্রিন্ট: " + (isChecked ? "চালু" : "বন্ধ"));
        });
        if (swAutoCut != null) {
            swAutoCut.setOnCheckedChangeListener((sw, isChecked) -> {
                Prefs.setAutoCut(this, isChecked);
                AppLog.add("অটো-কাট: " + (isChecked ? "চালু" : "বন্ধ"));
            });
        }
        btnScan.setOnClickListener(v -> startScan());

        // The listeners are already attached at this point, so a switch whose stored value differs
        // from its layout default is set here, and its listener writes that same value back and
        // logs it.
        refreshCurrent();
        probeSunmi();
        // The device list fills at once if the permissions are held, otherwise after the
        // permission dialog returns.
        ensurePermissionsThenLoad();
        // Runs last, appending the drawer views after whatever children printerSections already
        // holds.
        addDrawerSection();
    }

    /**
     * Adds the cash drawer settings to the "printerSections" container.
     */
    private void addDrawerSection() {
        // When the layout has no printerSections container, no drawer controls are shown.
        LinearLayout host = (LinearLayout) findViewById(R.id.printerSections);
        if (host == null) return;
        // A failure while building these views is logged instead of closing the screen; views
        // added before the failure remain.
        try {
            TextView title = new TextView(this);
            title.setText("\uD83E\uDDF0 " + Lang.t(this, "drawer_section"));
            title.setTextSize(17f);
            title.setTypeface(null, android.graphics.Typeface.BOLD);
            title.setTextColor(Ui.INK);
            android.widget.LinearLayout.LayoutParams tlp = new android.widget.LinearLayout.LayoutParams(
                    -2, -2);
            tlp.setMargins(0, Ui.dp(this, 22f), 0, Ui.dp(this, 4f));
            title.setLayoutParams(tlp);
            host.addView(title);

            TextView help = new TextView(this);
            help.setText(Lang.t(this, "drawer_help"));
            help.setTextSize(12.5f);
            help.setTextColor(Ui.MUTED);
            host.addView(help);

            Switch sw = new Switch(this);
            sw.setText(Lang.t(this, "drawer_connected"));
            sw.setTextColor(Ui.INK);
            sw.setTextSize(15f);
            // The checked state is set before the listener is attached, so loading it neither
            // writes back to Prefs nor logs.
            sw.setChecked(Prefs.isDrawerEnabled(this));
            sw.setOnCheckedChangeListener((b, isChecked) -> {
                Prefs.setDrawerEnabled(this, isChecked);
                AppLog.add("\u0995\u09cd\u09af\u09be\u09b6 \u09a1\u09cd\u09b0\u09af\u09bc\u09be\u09b0: " + (isChecked ? "চালু" : "বন্ধ"));
            });
            host.addView(sw);

            Switch swAuto = new Switch(this);
            swAuto.setText(Lang.t(this, "drawer_auto"));
            swAuto.setTextColor(Ui.INK);
            swAuto.setTextSize(15f);
            swAuto.setChecked(Prefs.isDrawerAuto(this));
            swAuto.setOnCheckedChangeListener((b, isChecked) -> {
                Prefs.setDrawerAuto(this, isChecked);
                AppLog.add("\u0985\u099f\u09cb \u09a1\u09cd\u09b0\u09af\u09bc\u09be\u09b0: " + (isChecked ? "চালু" : "বন্ধ"));
            });
            host.addView(swAuto);

            Button open = new Button(this);
            open.setText(Lang.t(this, "drawer_open_now"));
            Ui.styleSecondaryButton(this, open);
            android.widget.LinearLayout.LayoutParams olp = new android.widget.LinearLayout.LayoutParams(
                    -1, -2);
            olp.setMargins(0, Ui.dp(this, 8f), 0, Ui.dp(this, 16f));
            open.setLayoutParams(olp);
            open.setOnClickListener(v -> {
                // With no printer type stored, the drawer is not tried and a hint is shown
                // instead.
                if (Prefs.getPrinterType(this).isEmpty()) {
                    Toast.makeText(this, Lang.t(this, "drawer_no_printer"), Toast.LENGTH_LONG).show();
                    return;
                }
                // openDrawer runs off the UI thread, and its boolean result picks the toast text
                // back on the UI thread.
                new Thread(() -> {
                    boolean ok = PrintRouter.openDrawer(this);
                    runOnUiThread(() -> Toast.makeText(this,
                            Lang.t(this, ok ? "drawer_opened" : "drawer_failed"),
                            Toast.LENGTH_LONG).show());
                }).start();
            });
            host.addView(open);
        } catch (Throwable t) {
            AppLog.add("\u09a1\u09cd\u09b0\u09af\u09bc\u09be\u09b0 \u09b8\u09c7\u0995\u09b6\u09a8 \u09af\u09cb\u0997 \u0995\u09b0\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf: " + t.getMessage());
        }
    }

    /**
     * mode is one of "S", "M", "L" or "C", passed in by the size buttons.
     */
    private void setSizeMode(String mode) {
        Prefs.setTextSizeMode(this, mode);
        // The label is read back from Prefs after storing, so the log shows whatever Prefs reports
        // for the new mode.
        AppLog.add("লেখার মাপ: " + Prefs.getTextSizeLabel(this));
        refreshTextSize();
    }

    private void setCopies(int n) {
        Prefs.setPrintCopies(this, n);
        AppLog.add("প্রিন্ট কপি: " + n + "টি");
        refreshCopies();
    }

    /**
     * Redraws the size label, the custom value and the slider position, all from Prefs, so any of
     * the size controls can call it.
     */
    private void refreshTextSize() {
        if (tvTextSize != null)
            tvTextSize.setText(Lang.t(this, "text_size") + ": " + Prefs.getTextSizeLabel(this));
        if (tvCustomVal != null)
            tvCustomVal.setText(Lang.t(this, "size_custom") + ": " + Prefs.getTextCustomPx(this) + "px");
        if (seekText != null) {
            // A stored 20 px maps to progress 0; for example, 32 px gives progress 12.
            int p = Prefs.getTextCustomPx(this) - 20;
            if (seekText.getProgress() != p) seekText.setProgress(p); // guard: avoid feedback loop
        }
    }

    private void refreshCopies() {
        if (tvCopies != null)
            tvCopies.setText(Lang.t(this, "print_copies") + ": " + Prefs.getPrintCopies(this));
    }

    /** Bluetooth radio state + saved printer name (or address). */
    private void refreshBtState() {
        // This line shows the radio state together with the saved printer.
        if (tvBtState == null) return;
        String radio = "—";
        try {
            android.bluetooth.BluetoothAdapter a = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            // Chooses one of three texts: no adapter, radio on, or radio off; if the adapter call
            // throws, "—" is kept.
            radio = Lang.t(this, a == null ? "ax_fbe3c7e6"
                    : (a.isEnabled() ? "ax_b90a540c" : "ax_01e29ec6"));
        } catch (Exception ignored) { }
        String name = Prefs.getPrinterName(this);
        String addr = Prefs.getPrinterAddress(this);
        // The device shown falls back from name to address to "—".
        String dev = !name.isEmpty() ? name : (!addr.isEmpty() ? addr : "—");
        tvBtState.setText(Lang.t(this, "bluetooth_state") + ": " + radio + Lang.t(this, "ax_39bcfdd0") + dev);
    }

    /** Tests the printer connection on a background thread. */
    private void doConnectTest() {
        // Both test buttons stay disabled until the worker posts back, so a test and a test print
        // never overlap; both the success and failure paths enable them again.
        btnTestConn.setEnabled(false);
        btnTestPrint.setEnabled(false);
        Toast.makeText(this, Lang.t(this, "testing_connection"), Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            // testConnection signals success with null or an empty string; any other value is an
            // error message, which is logged and shown as is.
            String err = PrintRouter.testConnection(this);
            runOnUiThread(() -> {
                btnTestConn.setEnabled(true);
                btnTestPrint.setEnabled(true);
                if (err == null || err.isEmpty()) {
                    AppLog.add("কানেক্ট টেস্ট: সফল");
                    Toast.makeText(this, Lang.t(this, "connection_ok"), Toast.LENGTH_LONG).show();
                } else {
                    AppLog.add("কানেক্ট টেস্ট ব্যর্থ: " + err);
                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                }
                // After the test, the built-in printer probe and all labels run again, so the
                // screen shows the state after the test.
                probeSunmi();
                refreshCurrent();
            });
        }).start();
    }

    private void doTestPrint() {
        btnTestConn.setEnabled(false);
        btnTestPrint.setEnabled(false);
        new Thread(() -> {
            // Prefs are read on the worker thread. For the height, a 576 px paper gives round(576
            // / 384 × 27) = round(40.5) = 41, and 384 px gives 27.
            final int pw = Prefs.getPaperWidth(this);
            // Scales with paper width (27 at 384 px).
            final int h = Math.round(pw / 384f * 27f);
            // The same item at Small / Medium / Large, then a total line.
            String item = Lang.t(this, "test_sample_item") + " " + Ui.moneyL(this, 100.0);
            // The same sample item is listed three times, with size names, then a total line;
            // testPageBitmap decides how each row is drawn.
            String[] sizes = {
                Lang.t(this, "test_small") + ": " + item,
                Lang.t(this, "test_medium") + ": " + item,
                Lang.t(this, "test_large") + ": " + item,
                Lang.t(this, "test_total") + Ui.moneyL(this, 1234.0),
            };
            String tsz = Prefs.getTextSizeMode(this);
            // Any mode other than S, L or C, including an empty one, is labelled medium.
            String szl = Lang.t(this,
                    "S".equals(tsz) ? "size_small" : "L".equals(tsz) ? "size_large"
                    : "C".equals(tsz) ? "size_custom" : "size_medium");
            // Widths above 384 are labelled 80 mm and all others 58 mm, so 576 gives "80" and 384
            // gives "58".
            String note = Lang.t(this, "test_paper") + Ui.digits(this, pw > 384 ? "80" : "58") + " "
                    + Lang.t(this, "test_mm") + " · " + Lang.t(this, "test_text_size") + szl
                    + " (" + Ui.intL(this, Prefs.getItemTextPx384(this)) + "px)";
            // The test page is drawn as a bitmap at the paper width, then passed through forPrint
            // with that same width.
            Bitmap bmp = PrintImage.forPrint(PrintImage.testPageBitmap(
                    Prefs.getShopName(this), pw, h, sizes, note), pw);

            // A plain-text version is passed to printBitmap along with the bitmap; an empty shop
            // name falls back to "TalviVia".
            String shop = Prefs.getShopName(this);
            String receipt = (shop.isEmpty() ? "TalviVia" : shop) + "\n"
                    + Lang.t(this, "test_heading") + "\n"
                    + Lang.t(this, "test_total") + Ui.moneyL(this, 1234.0) + "\n";
            boolean ok = PrintRouter.printBitmap(this, bmp, receipt);
            runOnUiThread(() -> {
                btnTestConn.setEnabled(true);
                btnTestPrint.setEnabled(true);
                Toast.makeText(this, ok ? Lang.t(this, "ax_8606b41d")
                        : Lang.t(this, "ax_9c605e43"), Toast.LENGTH_LONG).show();
                // Redraws the last-print line, which PrintDiag supplies.
                refreshLastPrint();
            });
        }).start();
    }

    /**
     * The full redraw: the printer label, paper, Bluetooth state, text size, copies, switches,
     * kitchen settings and last print, all read from Prefs.
     */
    private void refreshCurrent() {
        String cur = Prefs.getPrinterLabel(this);
        // An empty printer label is replaced by a fallback text.
        tvCurrent.setText(Lang.t(this, "ax_efcd7858") + (cur.isEmpty() ? Lang.t(this, "ax_887dcf9d") : cur));
        if (tvPaper != null) tvPaper.setText(Lang.t(this, "ax_47e27fef") + Prefs.getPaperLabel(this));
        refreshBtState();
        refreshTextSize();
        refreshCopies();
        if (swAutoPrint != null) {
            boolean autoPrint = Prefs.isAutoPrint(this);
            // setChecked runs only on a mismatch, so redrawing does not fire the listener
            // needlessly.
            if (swAutoPrint.isChecked() != autoPrint) swAutoPrint.setChecked(autoPrint);
        }
        if (swAutoCut != null) {
            boolean autoCut = Prefs.isAutoCut(this);
            if (swAutoCut.isChecked() != autoCut) swAutoCut.setChecked(autoCut);
        }
        refreshKitchen();
        refreshLastPrint();
    }

    private void refreshKitchen() {
        // The kitchen button doubles as cancel while a pick is in progress.
        Button kb = (Button) findViewById(R.id.btnKitchenBt);
        if (kb != null) kb.setText(Lang.t(this, pickingKitchen ? "cancel" : "kitchen_bt"));
        if (tvKitchenCurrent != null) {
            String txt;
            if (pickingKitchen) {
                txt = Lang.t(this, "kitchen_pick_hint");
            } else if ("bt".equals(Prefs.getKitchenMode(this))) {
                String n = Prefs.getKitchenLabel(this);
                txt = Lang.t(this, "kitchen_printer") + ": " + Lang.t(this, "kitchen_bt")
                        + (n.isEmpty() ? "" : " — " + n);
            } else {
                txt = Lang.t(this, "kitchen_printer") + ": " + Lang.t(this, "kitchen_same");
            }
            tvKitchenCurrent.setText(txt);
        }
        if (swAutoKot != null) {
            boolean autoKot = Prefs.isAutoKot(this);
            if (swAutoKot.isChecked() != autoKot) swAutoKot.setChecked(autoKot);
        }
    }

    private void refreshLastPrint() {
        if (tvLastPrint == null) return;
        // An empty PrintDiag record is replaced by a fallback text.
        String d = PrintDiag.read(this);
        tvLastPrint.setText(Lang.t(this, "ax_f693b138") + (d.isEmpty() ? Lang.t(this, "ax_78f7657c") : d));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On resume only these two lines are redrawn; everything else is redrawn after each change
        // made on this screen.
        refreshLastPrint();
        refreshBtState();
        // Any error from GuideHost is swallowed, so it never stops the screen from resuming.
        try { GuideHost.maybeShow(this); } catch (Throwable ignored) { }
    }

    /**
     * Checks on a background thread whether the Sunmi built-in printer
     * service can be bound.
     */
    private void probeSunmi() {
        // A pending status shows at once, and the worker replaces it when the bind attempt ends.
        tvSunmiState.setText(Lang.t(this, "ax_8848442c"));
        new Thread(() -> {
            SunmiPrinter sp = new SunmiPrinter(this);
            // Waits up to 3000 ms to bind and unbinds right away on success, since only whether
            // the bind works is checked.
            boolean ok = sp.bind(3000L);
            if (ok) sp.unbind();
            // The bind detail is added to the failure text, which ends with a closing parenthesis.
            String detail = sp.getLastBindDetail();
            runOnUiThread(() -> tvSunmiState.setText(ok
                    ? Lang.t(this, "ax_e9a05f73")
                    : Lang.t(this, "ax_d641b66f") + detail + ")"));
        }).start();
    }

    // ---------------- Bluetooth pairing ----------------

    private void ensurePermissionsThenLoad() {
        List<String> need = new ArrayList<>();
        // On API 31 and above, Bluetooth connect and scan are runtime permissions; up to API 30,
        // fine location is requested instead, since classic discovery needs it there.
        if (Build.VERSION.SDK_INT >= 31) {
            if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED)
                need.add(android.Manifest.permission.BLUETOOTH_CONNECT);
            if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED)
                need.add(android.Manifest.permission.BLUETOOTH_SCAN);
        }
        if (Build.VERSION.SDK_INT < 31
                && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            need.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // If nothing is missing the list loads now; otherwise loading waits for
        // onRequestPermissionsResult.
        if (need.isEmpty()) {
            loadBonded();
        } else {
            requestPermissions(need.toArray(new String[0]), REQ_PERMS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] p, int[] r) {
        super.onRequestPermissionsResult(req, p, r);
        // Only the connect permission gates listing. If it is denied, the list stays empty; a
        // denied scan or location permission does not block it.
        if (req == REQ_PERMS && hasBtConnect()) loadBonded();
    }

    private boolean hasBtConnect() {
        // Before API 31 there is no runtime connect permission, so it is treated as granted.
        if (Build.VERSION.SDK_INT < 31) return true;
        return checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Lists the paired Bluetooth devices. */
    private void loadBonded() {
        if (!hasBtConnect()) return;
        // Both lists are cleared so a reload replaces rather than appends; devices found by an
        // earlier scan are dropped too.
        labels.clear();
        addresses.clear();
        try {
            android.bluetooth.BluetoothAdapter a =
                    android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            if (a == null) {
                AppLog.add("এই ডিভাইসে ব্লুটুথ নেই");
            } else {
                Set<BluetoothDevice> bonded = a.getBondedDevices();
                if (bonded != null) {
                    // The quiet variant skips per-device notifications; one notifyDataSetChanged
                    // follows after the loop.
                    for (BluetoothDevice d : bonded) addDeviceQuiet(safeName(d), safeAddress(d));
                }
            }
        } catch (Exception e) {
            AppLog.add("\u09aa\u09c7\u09af\u09bc\u09be\u09b0 \u0995\u09b0\u09be \u09a1\u09bf\u09ad\u09be\u0987\u09b8 \u09aa\u09a1\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf: " + e.getMessage());
        }
        // Runs even when listing failed, so a cleared list is still shown as empty.
        adapter.notifyDataSetChanged();
    }

    private void addDeviceQuiet(String name, String address) {
        // Each address appears at most once, whether bonded or discovered; a device whose address
        // could not be read is skipped.
        if (address == null || addresses.contains(address)) return;
        // A missing or empty name is replaced by a fallback text, and the address goes on the
        // second line, which the click handler strips.
        labels.add((name == null || name.isEmpty() ? Lang.t(this, "ax_4be0ffd8") : name) + "\n" + address);
        addresses.add(address);
    }

    private void addDevice(String name, String address) {
        // The duplicate check repeats here, so notifyDataSetChanged runs only when a row is
        // actually added.
        if (address == null || addresses.contains(address)) return;
        addDeviceQuiet(name, address);
        adapter.notifyDataSetChanged();
    }

    private String safeName(BluetoothDevice d) {
        // getName can throw without Bluetooth permission; null then leads addDeviceQuiet to use
        // its fallback name.
        try { return d.getName(); } catch (Exception e) { return null; }
    }
    private String safeAddress(BluetoothDevice d) {
        // A null address makes addDeviceQuiet skip the device entirely.
        try { return d.getAddress(); } catch (Exception e) { return null; }
    }

    private void startScan() {
        try {
            android.bluetooth.BluetoothAdapter a =
                    android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            // With no adapter or the radio off, a toast is shown and no receiver is registered.
            if (a == null || !a.isEnabled()) {
                Toast.makeText(this, Lang.t(this, "ax_4cfe68e4"), Toast.LENGTH_SHORT).show();
                return;
            }
            // Registered lazily on the first scan and kept for the life of the screen.
            if (!receiverRegistered) {
                IntentFilter f = new IntentFilter();
                f.addAction(BluetoothDevice.ACTION_FOUND);
                f.addAction(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                registerReceiver(foundReceiver, f);
                receiverRegistered = true;
            }
            // Any discovery already running is cancelled before a new one starts.
            if (a.isDiscovering()) a.cancelDiscovery();
            // startDiscovery reports whether discovery began; the result is logged either way, but
            // the toast only shows on success.
            boolean started = a.startDiscovery();
            AppLog.add(started ? "\u09b8\u09cd\u0995\u09cd\u09af\u09be\u09a8 \u09b6\u09c1\u09b0\u09c1\u2026"
                    : "\u09b8\u09cd\u0995\u09cd\u09af\u09be\u09a8 \u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf");
            if (started) Toast.makeText(this, Lang.t(this, "ax_4c6f2d11"), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            AppLog.add("স্ক্যান ব্যর্থ: " + e.getMessage());
        }
    }

    /**
     * Delivered on the main thread, since registerReceiver was given no handler, so it can update
     * the list adapter directly.
     */
    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            String act = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(act)) {
                BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Found devices are appended through addDevice, which drops duplicates and
                // refreshes the list.
                if (d != null) addDevice(safeName(d), safeAddress(d));
            } else if (android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(act)) {
                AppLog.add("স্ক্যান শেষ");
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The receiver is removed before super.onDestroy, and an error while unregistering is
        // ignored.
        if (receiverRegistered) {
            try { unregisterReceiver(foundReceiver); } catch (Exception ignored) { }
            receiverRegistered = false;
        }
        try {
            android.bluetooth.BluetoothAdapter a =
                    android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            // Discovery is cancelled so it does not keep running after the screen is gone.
            if (a != null && a.isDiscovering()) a.cancelDiscovery();
        } catch (Exception ignored) { }
        super.onDestroy();
    }
}
