/*
 * The start: the host's part of a phone (touch and screen), no more. It starts the API stand-in,
 * launches the app's launcher MainActivity under Robolectric, then reads steps from standard input,
 * one a line, and prints the screen after each, led by a line "toast: TEXT" when a toast is new:
 *   tap TEXT         the visible view whose text or hint contains TEXT
 *   type HINT=VALUE  the input whose hint contains HINT
 *   back | wait | screen | shot FILE.png
 * Run through stubs/start.sh.
 */
package com.talvivia.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private Toast lastToast;

    @Test
    public void run() throws Exception {
        ApiStub.start();
        Intent main = new Intent(RuntimeEnvironment.getApplication(), Class.forName("com.talvivia.app.MainActivity"));
        push(main, -1);
        settle(1500);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            try { step(line); } catch (Exception e) { System.out.println("! " + e.getMessage()); }
            settle(line.equals("wait") ? 4000 : 800);
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null && toast != lastToast) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            lastToast = toast;
            if (!line.startsWith("screen")) print();
        }
    }

    private void step(String line) throws Exception {
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        if (line.startsWith("tap ")) {
            View v = find(arg, false);
            if (v == null) throw new Exception("nothing shows " + arg);
            while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
            } else {
                v.performClick();
            }
        } else if (line.startsWith("type ")) {
            int eq = arg.indexOf('=');
            View v = find(arg.substring(0, eq), true);
            if (!(v instanceof EditText)) throw new Exception("no input with hint " + arg.substring(0, eq));
            ((EditText) v).setText(arg.substring(eq + 1));
        } else if (line.equals("back")) {
            Dialog d = ShadowDialog.getLatestDialog();
            // A showing dialog is dismissed even when it was made non-cancelable, whereas on
            // Android the back key leaves such a dialog open.
            if (d != null && d.isShowing()) d.dismiss(); else top().onBackPressed();
        } else if (line.equals("screen")) {
            print();
        } else if (line.startsWith("shot ")) {
            View root = top().getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) d.getWindow().getDecorView().draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream(arg)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        } else if (!line.equals("wait")) {
            throw new Exception("steps: tap TEXT, type HINT=VALUE, back, wait, screen, shot FILE.png");
        }
    }

    private Activity top() { return stack.get(stack.size() - 1).get(); }

    private void push(Intent it, int requestCode) throws Exception {
        // CLEAR_TASK empties the whole stack here on its own, whereas Android honours that flag
        // only together with FLAG_ACTIVITY_NEW_TASK.
        if ((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) pop(false);
        } else if ((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass().getName().equals(it.getComponent().getClassName())) {
                    while (stack.size() > i + 1) pop(false);
                    // The matching activity is kept and handed the new intent, as Android does
                    // only when FLAG_ACTIVITY_SINGLE_TOP is also set or the activity has a
                    // singleTop launch mode; with plain CLEAR_TOP and the standard launch mode,
                    // Android finishes that instance and creates a fresh one.
                    stack.get(i).newIntent(it).restart().resume();
                    return;
                }
            }
        }
        // Any other launch flag is ignored and a new instance is always pushed, even where Android
        // would reuse one, such as FLAG_ACTIVITY_SINGLE_TOP with the same activity already on top.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(it.getComponent().getClassName());
        stack.add(Robolectric.buildActivity(cls, it).setup());
        requestCodes.add(requestCode);
    }

    private void pop(boolean resumeBelow) {
        ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
        int req = requestCodes.remove(requestCodes.size() - 1);
        ShadowActivity child = shadowOf(c.get());
        try { c.pause().stop().destroy(); } catch (Exception ignore) {}
        if (stack.isEmpty() || !resumeBelow) return;
        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
        if (req >= 0) {
            shadowOf(below.get()).receiveResult(c.getIntent(), child.getResultCode(), child.getResultIntent());
        }
        below.restart().resume();
    }

    /** Follows what the app did: started screens, finished ones. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (stack.isEmpty()) return;
            // Each start is recorded twice, once with its request code: take both together.
            Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (it != null) {
                ShadowActivity.IntentForResult fr = shadowOf(top()).getNextStartedActivityForResult();
                if (it.getComponent() != null) push(it, fr == null ? -1 : fr.requestCode);
                continue;
            }
            for (int i = stack.size() - 2; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    try { stack.get(i).destroy(); } catch (Exception ignore) {}
                    stack.remove(i);
                    requestCodes.remove(i);
                }
            }
            if (top().isFinishing()) {
                pop(true);
                if (stack.isEmpty()) { System.out.println("(the app closed)"); return; }
                continue;
            }
            Thread.sleep(20);
        }
    }

    private List<View> visible() {
        List<View> out = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), out);
        if (!stack.isEmpty()) collect(top().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private View find(String text, boolean hintOnly) {
        for (View v : visible()) {
            if (!(v instanceof TextView)) continue;
            TextView t = (TextView) v;
            CharSequence hint = t.getHint();
            if (hint != null && hint.toString().contains(text)) return v;
            if (!hintOnly && t.getText().toString().contains(text)) return v;
        }
        return null;
    }

    private void print() {
        if (stack.isEmpty()) return;
        StringBuilder sb = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        for (View v : visible()) {
            if (!(v instanceof TextView)) continue;
            TextView t = (TextView) v;
            String text = t.getText().toString().replace('\n', ' ');
            if (v instanceof EditText) sb.append("  [").append(t.getHint()).append(": ").append(text).append("]\n");
            else if (v instanceof CompoundButton) sb.append("  (").append(((CompoundButton) v).isChecked() ? "x" : " ").append(") ").append(text).append('\n');
            else if (v instanceof Button) sb.append("  <").append(text).append(">\n");
            else if (!text.trim().isEmpty()) sb.append("  ").append(text).append('\n');
        }
        System.out.print(sb);
        System.out.flush();
    }
}
