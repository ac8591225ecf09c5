/*
 * Free-text printing: the user types any text and it goes to the receipt printer through
 * PrintRouter.print, which renders it at the paper width and falls back to the text route.
 * Printing runs off the UI thread; the outcome is a toast. Needs the "products" permission.
 */
package com.talvivia.app;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

/** Custom print — type a note/notice and print it as is. */
public class CustomPrintActivity extends BaseActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!Prefs.hasPerm(this, "products")) { toastLong(Lang.t(this, "no_perm")); finish(); return; }
        scaffold("🖨 " + Lang.t(this, "custom_print"), true, false);

        EditText et = Ui.et(this, Lang.t(this, "custom_print_hint"));
        et.setSingleLine(false); et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); et.setMinLines(6);
        body.addView(et);
        body.addView(Ui.spacer(this, 8));

        Button print = Ui.btn(this, "🖨 " + Lang.t(this, "print"), true);
        print.setOnClickListener(v -> {
            String text = et.getText().toString();
            if (text.trim().isEmpty()) { toastLong(Lang.t(this, "custom_print_hint")); return; }
            showProgress(Lang.t(this, "printing"));
            new Thread(() -> {
                boolean ok = PrintRouter.print(this, text);
                runOnUiThread(() -> {
                    hideProgress();
                    toastLong(Lang.t(this, ok ? "print_sent" : "print_failed"));
                });
            }).start();
        });
        body.addView(print, Ui.matchWrap(4));
    }
}
