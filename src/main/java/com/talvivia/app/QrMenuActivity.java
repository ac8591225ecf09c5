/*
 * Shows a QR code for the menu link, with one chip for the general menu and one chip per saved
 * table. Picking a chip sets table, rebuilds the chips, and re-encodes the MenuLink.build URL off
 * the UI thread into qrBitmap. Share and print both read qrBitmap and do nothing until the current
 * encode has finished. Print lays the code out under the shop name and table label before sending
 * it to PrintRouter. Without a menu URL, only an empty-state message is shown.
 */
package com.talvivia.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

/**
 * QR Menu — টেবিল বেছে QR জেনারেট/শেয়ার/প্রিন্ট করে।
 */
public class QrMenuActivity extends BaseActivity {

    private String menuUrl = "";
    private String table = ""; // "" = সাধারণ মেনু
    /**
     * Holds the latest encoded QR and is written only on the UI thread. It is null while an encode is
     * running and after one fails.
     */
    private Bitmap qrBitmap;
    private TextView urlView;
    private ImageView qrView;
    private LinearLayout chipsBox;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        scaffold("📱 " + Lang.t(this, "qr_menu_title"), true, true);
        menuUrl = Prefs.getMenuUrl(this);
        // Returning here leaves chipsBox, qrView and urlView null. This causes no error, because
        // none of the chips or buttons that use them are created.
        if (menuUrl.isEmpty()) {
            body.addView(Ui.emptyState(this, Lang.t(this, "qr_menu_title"),
                    Lang.t(this, "server_old_hint")));
            return;
        }
        body.addView(Ui.tv(this, Lang.t(this, "qr_menu_hint"), 13, Ui.MUTED, false));
        body.addView(Ui.spacer(this, 8));

        body.addView(Ui.tv(this, Lang.t(this, "table_no"), 14, Ui.MUTED, true));
        chipsBox = new LinearLayout(this);
        chipsBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(chipsBox);
        renderChips();

        qrView = new ImageView(this);
        int qSize = Ui.dp(this, 280);
        LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(qSize, qSize);
        qlp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        qlp.setMargins(0, Ui.dp(this, 12), 0, Ui.dp(this, 8));
        qrView.setLayoutParams(qlp);
        body.addView(qrView);

        urlView = Ui.tv(this, "", 11, Ui.MUTED, false);
        urlView.setGravity(android.view.Gravity.CENTER);
        body.addView(urlView);
        body.addView(Ui.spacer(this, 10));

        LinearLayout row = Ui.row(this);
        Button share = Ui.btn(this, "📤 " + Lang.t(this, "share"), false);
        share.setOnClickListener(v -> shareQr());
        row.addView(share, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button print = Ui.btn(this, "🖨 " + Lang.t(this, "print"), true);
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        pl.setMargins(Ui.dp(this, 8), 0, 0, 0);
        print.setOnClickListener(v -> printQr());
        row.addView(print, pl);
        body.addView(row);

        renderQr();
    }

    private void renderChips() {
        // The whole row is rebuilt on each selection, because a chip's highlighted state is fixed
        // when Ui.btn creates it.
        chipsBox.removeAllViews();
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        HorizontalScrollView sv = new HorizontalScrollView(this);
        sv.setHorizontalScrollBarEnabled(false);
        sv.addView(row);
        chipsBox.addView(sv);
        addChip(row, "", Lang.t(this, "qr_menu_general"));
        for (String t : Prefs.getRestaurantTables(this)) addChip(row, t, t);
    }

    private void addChip(LinearLayout row, String value, String label) {
        // The third argument highlights the chip whose value equals the current table; the general
        // chip matches when table is "".
        Button b = Ui.btn(this, label, value.equals(table));
        b.setTextSize(13);
        b.setOnClickListener(v -> {
            table = value;
            renderChips();
            renderQr();
        });
        LinearLayout.LayoutParams lp = Ui.matchWrap(3);
        // Width is forced to wrap-content, so each chip takes only its label's width inside the
        // horizontal row.
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        b.setLayoutParams(lp);
        row.addView(b);
    }

    private void renderQr() {
        String url = MenuLink.build(menuUrl, table);
        // The URL text updates at once, while the image changes only when the background encode
        // finishes. If encoding fails, qrBitmap becomes null but the previous image stays on
        // screen.
        urlView.setText(url);
        // Share and print wait for this URL's code instead of using the previous table's.
        qrBitmap = null;
        new Thread(() -> {
            // The code is always encoded at 720 px; the ImageView scales it to 280 dp, and
            // renderPrintPage rescales it to the paper width.
            Bitmap bmp = encodeQr(url, 720);
            runOnUiThread(() -> {
                if (!url.equals(urlView.getText().toString())) return;
                qrBitmap = bmp;
                if (bmp != null) qrView.setImageBitmap(bmp);
            });
        }).start();
    }

    static Bitmap encodeQr(String url, int px) {
        try {
            BitMatrix m = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, px, px);
            Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < px; x++)
                for (int y = 0; y < px; y++)
                    bmp.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            return bmp;
        } catch (Throwable e) {
            return null;
        }
    }

    private void shareQr() {
        // The field is copied to a local, so the background thread works on the bitmap that was
        // current at the tap.
        Bitmap bmp = qrBitmap;
        if (bmp == null) return;
        showProgress("…");
        new Thread(() -> {
            // prepare runs off the UI thread, and its Uri is then passed to sendChooser on the UI
            // thread.
            Uri uri = ReceiptShare.prepare(this, bmp, "qr-menu");
            runOnUiThread(() -> {
                hideProgress();
                ReceiptShare.sendChooser(this, uri);
            });
        }).start();
    }

    private void printQr() {
        Bitmap qr = qrBitmap;
        if (qr == null) return;
        String tbl = table;
        String url = MenuLink.build(menuUrl, tbl);
        showProgress(Lang.t(this, "printing"));
        new Thread(() -> {
            // The paper width from Prefs is used directly as the page width in pixels.
            int paper = Prefs.getPaperWidth(this);
            String shopName = Prefs.getShop(this).optString("name", "");
            String subtitle = tbl.isEmpty() ? Lang.t(this, "qr_menu_general")
                    : Lang.t(this, "table_no") + ": " + tbl;
            Bitmap label = renderPrintPage(paper, shopName, subtitle, qr);
            // ok is true only when the page was drawn and printBitmap reported success. The URL
            // goes along as the text argument with a trailing newline.
            boolean ok = label != null && PrintRouter.printBitmap(this, label, url + "\n");
            runOnUiThread(() -> {
                hideProgress();
                toastLong(Lang.t(this, ok ? "print_sent" : "print_failed"));
            });
        }).start();
    }

    /** শুধু প্রিন্টের জন্য: নাম + টেবিল লেবেল + বড় QR। */
    static Bitmap renderPrintPage(int widthPx, String shopName, String subtitle, Bitmap qr) {
        try {
            // For widthPx 384: pad = max(8, 16) = 16, the QR side is 352, the name text is about
            // 27.4 px and the subtitle about 21.3 px, so height = 16 + 41 + 32 + 352 + 16 = 457.
            int pad = Math.max(8, widthPx / 24);
            int qSize = widthPx - 2 * pad;
            float nameT = widthPx / 14f;
            float subT = widthPx / 18f;
            int height = pad + (int) (nameT * 1.5f) + (int) (subT * 1.5f) + qSize + pad;
            Bitmap page = Bitmap.createBitmap(widthPx, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(page);
            c.drawColor(0xFFFFFFFF);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0xFF000000);
            p.setTextAlign(Paint.Align.CENTER);

            float y = pad + nameT;
            p.setTextSize(nameT);
            p.setFakeBoldText(true);
            if (shopName != null && !shopName.isEmpty()) c.drawText(shopName, widthPx / 2f, y, p);

            y += subT * 1.5f;
            p.setTextSize(subT);
            p.setFakeBoldText(false);
            if (subtitle != null && !subtitle.isEmpty()) c.drawText(subtitle, widthPx / 2f, y, p);

            // Scaling without filtering keeps the module edges hard black and white. The top of
            // the QR sits 0.4 subtitle heights below the subtitle's baseline.
            Bitmap scaled = Bitmap.createScaledBitmap(qr, qSize, qSize, false);
            c.drawBitmap(scaled, pad, y + subT * 0.4f, null);
            return page;
        } catch (Throwable e) {
            return null;
        }
    }
}
