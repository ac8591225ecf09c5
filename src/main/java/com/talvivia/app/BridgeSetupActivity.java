/*
 * Shows the bridge pairing form, saves the server URL and token through Prefs, and starts
 * BridgePollService. While the screen is between onResume and onPause, a main-thread Runnable
 * copies AppLog's text into the log view every 1.5 seconds. Save accepts only https URLs and
 * always restarts the service, which resets its poll tick. onResume also starts the service when a
 * token is stored but no instance is running, so the poller comes back when the screen is
 * reopened.
 */
package com.talvivia.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Bridge screen: pair this phone with a server (server URL + token), show the
 * live activity log, and open the Android battery settings so the OS does not
 * sleep the poller.
 */
public class BridgeSetupActivity extends Activity {

    /**
     * Request code sent with the notification-permission request.
     */
    private static final int REQ_NOTIF = 77;

    private EditText etUrl, etToken;
    private TextView tvLog;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reads AppLog on the main thread, so entries added by background threads show up on the next
     * refresh.
     */
    private final Runnable logRefresh = new Runnable() {
        @Override public void run() {
            tvLog.setText(AppLog.text());
            ui.postDelayed(this, 1500); // keep the log live while this screen is open
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bridge);
        Ui.applyInsets(this);
        Ui.armFocusScroll(getWindow().getDecorView());
        Ui.ensureTheme(this);
        if (findViewById(android.R.id.content) instanceof ViewGroup) {
            // The first child of the content view is the layout's root; it gets the themed
            // background and its tree is themed.
            ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if (root != null) {
                root.setBackground(Ui.rootDrawable(this));
                Ui.themeTree(this, root);
            }
        }

        etUrl = findViewById(R.id.etUrl);
        etToken = findViewById(R.id.etToken);
        tvLog = findViewById(R.id.tvLog);
        Button btnSave = findViewById(R.id.btnSave);
        Button btnTest = findViewById(R.id.btnTest);
        Button btnBattery = findViewById(R.id.btnBattery);
        Ui.stylePrimaryButton(this, btnSave);

        // The form is prefilled from the stored pairing so Save can be pressed again unchanged.
        etUrl.setText(Prefs.getUrl(this));
        etToken.setText(Prefs.getToken(this));

        // Localise the screen's labels in the chosen language.
        TextView tvT = findViewById(R.id.tvBridgeTitle);  if (tvT != null) tvT.setText(Lang.t(this, "ax_f185492f"));
        TextView tvS = findViewById(R.id.tvBridgeSub);    if (tvS != null) tvS.setText(Lang.t(this, "ax_029eb350"));
        TextView tvL = findViewById(R.id.tvServerUrl);    if (tvL != null) tvL.setText(Lang.t(this, "ax_87c6c80c"));
        TextView tvK = findViewById(R.id.tvTokenLabel);   if (tvK != null) tvK.setText(Lang.t(this, "ax_09a1116f"));
        if (etToken != null) etToken.setHint(Lang.t(this, "ax_1060ae34"));
        if (btnSave != null)    btnSave.setText(Lang.t(this, "ax_e6a440ed"));
        if (btnTest != null)    btnTest.setText(Lang.t(this, "test_print"));
        if (btnBattery != null) btnBattery.setText(Lang.t(this, "ax_1e3c2ac8"));
        TextView tvLogT = findViewById(R.id.tvLogTitle);  if (tvLogT != null) tvLogT.setText(Lang.t(this, "ax_777a22e6"));

        btnSave.setOnClickListener(v -> {
            String url = etUrl.getText().toString().trim();
            String token = etToken.getText().toString().trim();
            // An empty field falls back to the built-in default, which passes the https check
            // below.
            if (url.isEmpty()) url = "https://pos.example";
            // Block a non-https URL: the pairing token is sent as an X-Bridge-Token
            // header, so it must not travel in cleartext.
            if (!url.toLowerCase(Locale.ROOT).startsWith("https://")) {
                Toast.makeText(this, Lang.t(this, "bridge_https_only"),
                        Toast.LENGTH_LONG).show();
                AppLog.add("ব্রিজ URL https:// হতে হবে — http:// সেভ করা হয়নি");
                return;
            }
            // An empty token is saved too; the service then starts but pollOnce skips every tick
            // until a token exists.
            Prefs.saveBridge(this, url, token);
            AppLog.add("সেটিংস সেভ হয়েছে — সার্ভিস (পুনরায়) চালু হচ্ছে");
            startBridgeService();
        });

        btnTest.setOnClickListener(v -> {
            AppLog.add("টেস্ট প্রিন্ট পাঠানো হচ্ছে…");
            // Off the UI thread: print() can block on printer I/O, which would
            // freeze the screen.
            String testMsg = Lang.t(this, "ax_a2b2451c");
            // The message is read before the thread starts, and the thread prints through the
            // application context.
            new Thread(() -> {
                boolean ok = PrintRouter.print(getApplicationContext(), testMsg);
                AppLog.add(ok ? "টেস্ট প্রিন্ট হয়েছে" : "টেস্ট প্রিন্ট ব্যর্থ — লগ দেখুন");
            }).start();
        });

        btnBattery.setOnClickListener(v -> openBatterySettings());
    }

    private void openBatterySettings() {
        // Prefer the prompt scoped to THIS app; fall back to the general battery
        // optimisation page if it isn't available on this device.
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The package: URI scopes the request to this app.
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception e) {
            // A second failure is logged rather than thrown.
            try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Exception e2) { AppLog.add("ব্যাটারি সেটিং খোলা যায়নি: " + e2.getMessage()); }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Removing first leaves only one refresh chain if onResume repeats.
        ui.removeCallbacks(logRefresh);
        ui.post(logRefresh);
        // If nothing's running yet but we have a token, (re)start the service.
        if (!BridgePollService.isRunning() && !Prefs.getToken(this).isEmpty()) {
            startBridgeService();
        }
    }

    private void startBridgeService() {
        // Android 13+ needs POST_NOTIFICATIONS for the foreground-service notification to show.
        // Ask here, in an Activity (a service can't request permissions).
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous; the service start below does not wait for the user's
            // answer.
            try { requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF); }
            catch (Exception ignored) { /* best-effort; the service is started regardless */ }
        }
        Intent svc = new Intent(this, BridgePollService.class);
        // From API 26 a service started this way must call startForeground promptly, which
        // onStartCommand does first.
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc);
        else startService(svc);
    }

    @Override protected void onPause() {
        // Stops the refresh chain so it doesn't run while the screen is hidden.
        ui.removeCallbacks(logRefresh);
        super.onPause();
    }
}
