/*
 * Fetches a public link for an invoice memo from the backend and lets the user open, share or copy
 * it. onCreate builds the form and, when an EXTRA_MEMO extra is present, pre-fills the field and
 * calls fetchLink at once. fetchLink stores the returned url in the link field, which the three
 * action buttons read and ignore while it is empty.
 */
package com.talvivia.app;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Public Invoice — PUBLIC invoice link. Calls
 * public_invoice.php?action=link&memo=... and shows the returned url; the URL can be opened in
 * the browser, shared via the V351Share toolkit or copied to the clipboard.
 * If launched with an EXTRA_MEMO, the backend is queried for the link automatically.
 */
public class PublicInvoiceActivity extends BaseActivity {

    /** Optional intent extra — when present prefills the memo and fetches the link automatically. */
    public static final String EXTRA_MEMO = "memo";

    private EditText etMemo;
    private TextView tvLink;
    /**
     * Holds the last url returned; it is kept empty while a request is pending or after a failure,
     * which is what makes the Open, Share and Copy buttons do nothing.
     */
    private String link = "";
    private int fetchSeq;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        scaffold(Lang.t(this, "public_invoice_title"), true, false);

        etMemo = Ui.etNum(this, Lang.t(this, "public_invoice_memo_hint"));
        // a memo supplied from another screen pre-fills the field
        if (getIntent() != null) {
            String pre = getIntent().getStringExtra(EXTRA_MEMO);
            if (pre != null && !pre.isEmpty()) etMemo.setText(pre);
        }
        body.addView(Ui.labeledField(this,
                Lang.t(this, "public_invoice_memo_hint"), etMemo));

        Button btnGet = Ui.btn(this, Lang.t(this, "public_invoice_get_link"), true);
        btnGet.setOnClickListener(v -> fetchLink());
        body.addView(btnGet, Ui.matchWrap(4));

        body.addView(Ui.spacer(this, 10));
        tvLink = Ui.tv(this, "", 14, Ui.INK, false); body.addView(tvLink);
        body.addView(Ui.tv(this, Lang.t(this, "public_invoice_note"), 12, Ui.MUTED, false));

        Button btnOpen = Ui.btn(this, Lang.t(this, "public_invoice_open"), false);
        btnOpen.setOnClickListener(v -> { if (!link.isEmpty()) V351Share.openUrl(this, link); });
        body.addView(btnOpen, Ui.matchWrap(4));
        Button btnShare = Ui.btn(this, Lang.t(this, "public_invoice_share"), false);
        btnShare.setOnClickListener(v -> { if (!link.isEmpty()) V351Share.shareText(this, link); });
        body.addView(btnShare, Ui.matchWrap(4));
        Button btnCopy = Ui.btn(this, Lang.t(this, "public_invoice_copy"), false);
        btnCopy.setOnClickListener(v -> { if (!link.isEmpty()) V351Share.copyText(this, link); });
        body.addView(btnCopy, Ui.matchWrap(4));

        // Auto-fetch when a memo came in through the intent
        if (getIntent() != null && getIntent().getStringExtra(EXTRA_MEMO) != null) fetchLink();
    }

    private void fetchLink() {
        String memo = etMemo.getText().toString().trim();
        if (memo.isEmpty()) { toastLong(Lang.t(this, "public_invoice_memo_hint")); return; }
        // Cleared before the request so the action buttons cannot act on a link from an earlier
        // memo while this one loads.
        link = "";
        tvLink.setText(Lang.t(this, "v351_load"));
        // Uri.encode escapes the memo so spaces, ampersands and the like cannot break the query
        // string; for example "A 12" is sent as A%2012.
        String path = "public_invoice.php?action=link&memo=" + Uri.encode(memo);
        final int seq = ++fetchSeq;
        ApiClient.getWithCode(this, path, (code, resp, err, fromCache) -> {
            if (seq != fetchSeq) return;
            // Only an HTTP 200 with a parsed body counts as success; a missing or empty url shows
            // the no-link message and leaves link empty.
            if (code == 200 && resp != null) {
                link = resp.optString("url", "");
                if (link.isEmpty()) tvLink.setText(Lang.t(this, "public_invoice_no_link"));
                else tvLink.setText(link);
            } else {
                // Any other outcome shows the error both in the link area and as a toast, with a
                // null error printed as an empty string.
                tvLink.setText(err == null ? "" : err);
                toastLong(err == null ? "" : err);
            }
        });
    }
}
