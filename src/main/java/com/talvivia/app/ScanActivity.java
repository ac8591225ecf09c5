/*
 * Camera barcode/QR scanner. It asks for the CAMERA permission when needed, shows the camera
 * preview and feeds each preview frame to decode (zxing's MultiFormatReader over the frame's Y
 * plane) on a worker thread. A code read is passed to handleCode: normally it is returned with
 * RESULT_OK in the extra "scan_code" and the screen closes. With the boolean extra
 * "scan_continuous" each code goes to the static continuousHandler and the screen stays open; a
 * handler that answers false (the caller needs a dialog) gets the code back as a normal result.
 */
package com.talvivia.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Camera scanner — returns "scan_code", or feeds continuousHandler when "scan_continuous" is set. */
public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback {

    /** Receives each code in continuous mode; false means the caller wants the code as the result. */
    public interface ContinuousHandler { boolean onCode(String code); }

    /** Set by the caller before starting a continuous scan and cleared by it afterwards. */
    public static ContinuousHandler continuousHandler;

    private static final int REQ_CAMERA = 4701;
    /** The same code seen again within this window is a repeat read of one barcode. */
    private static final long REPEAT_MS = 2000;

    private boolean continuous;
    private SurfaceHolder holder;
    private Camera camera;
    private TextView status;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean decoding;
    private String lastCode = "";
    private long lastAt;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        continuous = getIntent() != null && getIntent().getBooleanExtra("scan_continuous", false);
        scaffold("📷 " + Lang.t(this, "scan"), true, false);

        SurfaceView preview = new SurfaceView(this);
        preview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 360)));
        preview.getHolder().addCallback(this);
        body.addView(preview);
        body.addView(Ui.spacer(this, 8));
        status = Ui.tv(this, Lang.t(this, "scan_hint"), 14f, Ui.MUTED, false);
        body.addView(status);

        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQ_CAMERA);
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req != REQ_CAMERA) return;
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else { toastLong(Lang.t(this, "camera_permission_needed")); finish(); }
    }

    @Override protected void onResume() { super.onResume(); startCamera(); }
    @Override protected void onPause() { stopCamera(); super.onPause(); }
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }

    @Override public void surfaceCreated(SurfaceHolder h) { holder = h; startCamera(); }
    @Override public void surfaceChanged(SurfaceHolder h, int format, int w, int hgt) {}
    @Override public void surfaceDestroyed(SurfaceHolder h) { stopCamera(); holder = null; }

    /** Opens the back camera once the permission is held and the preview surface exists. */
    private void startCamera() {
        if (camera != null || holder == null
                || checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            camera = Camera.open();
            if (camera == null) throw new IllegalStateException();
            camera.setDisplayOrientation(90);
            Camera.Parameters p = camera.getParameters();
            if (p.getSupportedFocusModes() != null
                    && p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(p);
            }
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this::onFrame);
            camera.startPreview();
        } catch (Throwable e) {
            stopCamera();
            status.setText(Lang.t(this, "camera_open_failed"));
        }
    }

    private void stopCamera() {
        if (camera == null) return;
        try { camera.setPreviewCallback(null); camera.stopPreview(); } catch (Throwable ignored) {}
        try { camera.release(); } catch (Throwable ignored) {}
        camera = null;
    }

    /** One preview frame (NV21); frames arriving while the previous one is decoded are dropped. */
    private void onFrame(byte[] data, Camera cam) {
        if (decoding || data == null) return;
        Camera.Size size;
        try { size = cam.getParameters().getPreviewSize(); } catch (Throwable e) { return; }
        final int w = size.width, h = size.height;
        decoding = true;
        worker.execute(() -> {
            String code = decode(data, w, h);
            runOnUiThread(() -> {
                decoding = false;
                if (code != null && !isFinishing()) handleCode(code);
            });
        });
    }

    /**
     * Decodes a camera frame whose first width*height bytes are the luminance plane. Tries the frame
     * as it is, then turned 90° (a barcode held level on a portrait screen lies sideways in the
     * frame). Returns the text, or null when nothing is found.
     */
    static String decode(byte[] yuv, int width, int height) {
        if (yuv == null || width <= 0 || height <= 0 || yuv.length < width * height) return null;
        String s = decodePlane(yuv, width, height);
        if (s != null) return s;
        byte[] rot = new byte[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) rot[x * height + (height - 1 - y)] = yuv[y * width + x];
        return decodePlane(rot, height, width);
    }

    private static String decodePlane(byte[] lum, int width, int height) {
        try {
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(lum, width, height, 0, 0, width, height, false);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(src)), hints);
            String t = r == null ? null : r.getText();
            return t == null || t.isEmpty() ? null : t;
        } catch (Throwable e) { return null; }
    }

    /** A decoded code: returned as the result, or handed to continuousHandler in continuous mode. */
    void handleCode(String code) {
        if (continuous && continuousHandler != null) {
            long now = System.currentTimeMillis();
            if (code.equals(lastCode) && now - lastAt < REPEAT_MS) return;
            lastCode = code; lastAt = now;
            status.setText("✅ " + code);
            if (continuousHandler.onCode(code)) return;
        }
        setResult(RESULT_OK, new Intent().putExtra("scan_code", code));
        finish();
    }
}
