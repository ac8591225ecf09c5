/*
 * Runs a guided tour across the app's screens from static state: startGuide builds a GuideEngine
 * for a flow, showCurrent either shows the current step here or starts the step's Activity, and
 * maybeShow picks the tour back up when a screen appears. Each step's target is found by the view
 * tag "guide:" plus its key, scrolled into view, and then a GuideOverlay is attached around it.
 * The overlay's buttons call back into advance, finishGuide or pauseGuide. All three clear the
 * overlay, and the last two also drop the engine. A step that cannot be shown is skipped rather
 * than retried.
 */
package com.talvivia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Drives the guided onboarding across screens. Holds the active {@link GuideEngine},
 * shows the coach-mark on the right screen, and handles movement between screens.
 */
public final class GuideHost {

    /**
     * Shared by every static method; each exit path nulls it again, and null also stops pending
     * postDelayed runnables.
     */
    private static GuideEngine engine;      // null = not in a tour
    private static GuideOverlay overlay;
    /**
     * Set by navigate together with pendingAt. maybeShow uses both to detect a navigation that
     * never reached its screen.
     */
    private static String pendingScreen;    // screen we just started navigating to
    private static long pendingAt;

    private GuideHost() {}

    public static boolean isActive() { return engine != null; }

    public static String activeFlow() { return engine == null ? null : engine.flow(); }

    /** Begin a tour from the given screen. */
    public static void startGuide(Activity from, String flow) {
        // An unknown flow leaves any running tour untouched.
        if (from == null || !GuideEngine.isKnownFlow(flow)) return;
        dismissOverlay();
        // A new engine replaces any earlier one without pausing or skipping it.
        engine = new GuideEngine(flow, new PrefsGuideStore(from));
        showCurrent(from);
    }

    /** End the tour: skip all remaining steps and drop the guide state. */
    public static void finishGuide(Activity from) {
        // Differs from pauseGuide only in calling skipAll instead of pause on the engine; both
        // then clear the static state the same way.
        if (engine != null) engine.skipAll();
        dismissOverlay();
        engine = null;
        pendingScreen = null;
    }

    /** Leave mid-tour by pausing the engine. */
    public static void pauseGuide(Activity from) {
        if (engine != null) engine.pause();
        dismissOverlay();
        engine = null;
        pendingScreen = null;
    }

    /**
     * The field is cleared even if dismiss throws, so a broken overlay is never reused.
     */
    private static void dismissOverlay() {
        if (overlay != null) {
            try { overlay.dismiss(); } catch (Throwable ignored) {}
            overlay = null;
        }
    }

    /**
     * One-time offer: start the guided tour, or skip it (marks the offer seen either way
     * so it never comes back).
     */
    public static void offerGuide(Activity from) {
        if (from == null || from.isFinishing()) return;
        if (Prefs.isGuideOfferShown(from)) return;
        // Marked before the dialog shows, so cancelling or pressing Back also counts as seen.
        Prefs.setGuideOfferShown(from);
        new android.app.AlertDialog.Builder(from)
                .setTitle("👋 " + Lang.t(from, "guide_offer_title"))
                .setMessage(Lang.t(from, "guide_offer_msg"))
                .setPositiveButton(Lang.t(from, "guide_start"), (d, w) -> pickFlow(from))
                .setNegativeButton(Lang.t(from, "guide_skip_all"), null)   // skip -> just dismiss, never show again
                .setCancelable(true)
                .show();
    }

    /** Let the user choose which tour to run. */
    public static void pickFlow(Activity from) {
        if (from == null || from.isFinishing()) return;
        String[] options = {
                "📦 " + Lang.t(from, "guide_flow_add"),
                "🖨️ " + Lang.t(from, "guide_flow_printer"),
                "🛒 " + Lang.t(from, "guide_flow_sale"),
        };
        // Must stay index-aligned with options: row 1 of the list starts "printer".
        final String[] keys = {"add_product", "printer", "sale"};
        new android.app.AlertDialog.Builder(from)
                .setTitle(Lang.t(from, "guide_pick_title"))
                .setItems(options, (d, which) -> {
                    if (which >= 0 && which < keys.length) startGuide(from, keys[which]);
                })
                .setNegativeButton(Lang.t(from, "cancel"), null)
                .show();
    }

    /** Shows the current step if this Activity is its screen. */
    public static void maybeShow(Activity from) {
        if (engine == null || from == null || from.isFinishing()) return;
        String screen = screenKeyFor(from);
        if (screen == null) return;

        GuideEngine.Step step = engine.current();
        if (step == null) { finishGuide(from); return; }       // safety net: tour already ended

        // Example: navigate to "printer" at t=0. A later maybeShow from PrinterActivity shows the
        // step. One from another screen at t=2000 skips the step, but at t=1000 it does nothing.
        if (step.screen.equals(screen)) {
            pendingScreen = null;
            showCurrent(from);
        } else if (step.screen.equals(pendingScreen)
                && System.currentTimeMillis() - pendingAt > 1500) {
            // Navigation couldn't reach the expected screen -> skip, don't loop.
            pendingScreen = null;
            advance(from);
        }
    }

    private static void showCurrent(Activity from) {
        if (engine == null || from == null) return;
        GuideEngine.Step step = engine.current();
        if (step == null) { finishGuide(from); return; }

        // A null key means this Activity has no screen mapping, so the step is reached by
        // navigating.
        String here = screenKeyFor(from);
        if (here != null && step.screen.equals(here)) {
            showStepOn(from, step, 0);
        } else {
            navigate(from, step.screen);
        }
    }

    private static void showStepOn(final Activity from, final GuideEngine.Step step, final int attempt) {
        // Every caller here passes attempt 0, so in practice this exits only when the engine is
        // gone.
        if (engine == null || attempt > engine.stepCount()) { finishGuide(from); return; }   // safety net

        // Info-only steps get a null rect, which gives a centred card over a fully dimmed screen.
        if (step.isInfoOnly()) { attachOverlay(from, null, step); return; }

        // A missing tagged view skips the step, so a screen without the tag never blocks the tour.
        View target = findTarget(from, step.targetKey);
        if (target == null) { advance(from); return; }          // can't point at it -> skip

        // Ask the ScrollView to bring the target into view, then wait for it to settle.
        try {
            // The true argument asks for an immediate jump rather than a smooth scroll, so the 150
            // ms wait below has a settled layout to measure.
            target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), true);
        } catch (Throwable ignored) {}

        // Posted on the window, and the target looked up and scrolled to again when it runs: a
        // screen called before its first layout (onResume) or rebuilt meanwhile has settled then.
        from.getWindow().getDecorView().postDelayed(() -> {
            if (engine == null) return;
            // Guard against a stale runnable from a previous step firing late.
            if (engine.current() != step) return;
            Rect r = new Rect();
            View now = findTarget(from, step.targetKey);
            if (now != null) try { now.requestRectangleOnScreen(new Rect(0, 0, now.getWidth(), now.getHeight()), true); } catch (Throwable ignored) {}
            // False means no part of the target is on screen after scrolling, so the step is
            // skipped.
            if (now != null && now.getGlobalVisibleRect(r)) attachOverlay(from, r, step);
            else advance(from);
        }, 150);
    }

    private static void attachOverlay(final Activity from, Rect rect, final GuideEngine.Step step) {
        dismissOverlay();
        overlay = new GuideOverlay(from);
        // Example: index 2 of 5 steps turns "{n}" into "3" and "{total}" into "5".
        String progress = Lang.t(from, "guide_step_of")
                .replace("{n}", String.valueOf(engine.index() + 1))
                .replace("{total}", String.valueOf(engine.stepCount()));
        overlay.show(from, rect, progress, Lang.t(from, step.textKey), new GuideOverlay.Cb() {
            // Next and Skip-step behave the same way here: both move to the following step.
            @Override public void onNext()     { advance(from); }
            @Override public void onSkipStep() { advance(from); }
            @Override public void onClose() {
                finishGuide(from);
                Toast.makeText(from, Lang.t(from, "guide_closed_hint"), Toast.LENGTH_LONG).show();
            }
            @Override public void onBack() { pauseGuide(from); }   // Back = leave mid-tour
        });
    }

    private static void advance(final Activity from) {
        if (engine == null) return;
        dismissOverlay();
        engine.advance();
        // Finishing the tour this way calls neither skipAll nor pause on the engine; it is just
        // dropped.
        if (engine.isComplete() || engine.current() == null) {
            // Reached the end of the tour -> drop the guide state.
            engine = null; pendingScreen = null;
            Toast.makeText(from, Lang.t(from, "guide_done"), Toast.LENGTH_LONG).show();
            return;
        }
        showCurrent(from);
    }

    private static void navigate(Activity from, String screen) {
        Class<?> cls = classFor(screen);
        // A screen key with no Activity class skips the step instead of stalling.
        if (cls == null) { advance(from); return; }
        pendingScreen = screen;
        pendingAt = System.currentTimeMillis();
        Intent i = new Intent(from, cls);
        // Standard intent flags: an existing Home instance below is brought to the top, and the
        // screens above it are cleared instead of a second Home being stacked.
        if ("home".equals(screen)) i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if ("product_edit".equals(screen)) i.putExtra("product_id", 0L);
        // On failure pendingScreen is cleared first, so maybeShow will not skip the next step a
        // second time.
        try {
            from.startActivity(i);
        } catch (Throwable t) {
            pendingScreen = null;
            advance(from);
        }
    }

    /**
     * Must stay the inverse of screenKeyFor; a key in one mapping but not the other leads to
     * navigation that maybeShow never matches.
     */
    private static Class<?> classFor(String screen) {
        switch (screen) {
            case "home":         return HomeActivity.class;
            case "pos":          return PosActivity.class;
            case "products":     return ProductsActivity.class;
            case "product_edit": return ProductEditActivity.class;
            case "cart":         return CartActivity.class;
            case "checkout":     return CheckoutActivity.class;
            case "printer":      return PrinterActivity.class;
            default:             return null;
        }
    }

    /**
     * Returns null for any other Activity, and then maybeShow ignores it.
     */
    private static String screenKeyFor(Activity a) {
        if (a instanceof HomeActivity)        return "home";
        if (a instanceof ProductsActivity)    return "products";
        if (a instanceof ProductEditActivity) return "product_edit";
        if (a instanceof PrinterActivity)     return "printer";
        if (a instanceof PosActivity)         return "pos";
        if (a instanceof CartActivity)        return "cart";
        if (a instanceof CheckoutActivity)    return "checkout";
        return null;
    }

    private static View findTarget(Activity from, String key) {
        View root = from.getWindow().getDecorView();
        // The tag must be the exact String "guide:"+key; the search covers the whole window, decor
        // included.
        return findTagged(root, "guide:" + key);
    }

    private static View findTagged(View v, String tag) {
        if (v == null) return null;
        // Depth-first search in child order, and the first match wins. Because it uses equals, a
        // non-String tag never matches.
        if (tag.equals(v.getTag())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findTagged(g.getChildAt(i), tag);
                if (f != null) return f;
            }
        }
        return null;
    }
}
