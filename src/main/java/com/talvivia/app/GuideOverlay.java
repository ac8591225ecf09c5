/*
 * Full-screen coach-mark view that GuideHost attaches to an Activity's decor view. It dims
 * everything except a padded rectangle around the target and draws a ring there. Above the dim
 * layer it shows a card with progress, text, Next, Skip-step and Close, and each button reports
 * through the Cb callbacks. show sets the highlight, rebuilds the card, adds the view and then
 * posts placeBubble, because the card can only be placed once layout has given it a size.
 * dispatchDraw paints the dim layer first so the card stays on top.
 */
package com.talvivia.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A lightweight coach-mark: dims the screen, punches a highlight around the target view,
 * and shows a bubble with step text + Skip-step / Next / Close. Added to the Activity's
 * decor as a full-screen overlay.
 */
public class GuideOverlay extends FrameLayout {

    /**
     * Callbacks held in cb; each button and the Back key fires one of them, and each does nothing
     * while cb is null.
     */
    public interface Cb { void onNext(); void onSkipStep(); void onClose(); void onBack(); }

    private final Paint dimPaint = new Paint();
    private final Paint ringPaint = new Paint();
    private final Rect highlight = new Rect();
    /**
     * False means no target. In that case the whole screen is dimmed and the card is centred.
     */
    private boolean hasHighlight = false;
    private LinearLayout bubble;
    private Cb cb;

    public GuideOverlay(Context ctx) {
        super(ctx);
        dimPaint.setColor(0xCC000000);   // translucent black
        dimPaint.setStyle(Paint.Style.FILL);
        ringPaint.setColor(Ui.GREEN);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(Ui.dp(ctx, 3f));
        ringPaint.setAntiAlias(true);
        // Focus is needed for the key listener to receive Back; show calls requestFocus after
        // attaching.
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Swallow touches while the guide is up (the user must use the bubble buttons).
        setOnTouchListener((v, e) -> true);
        // Back press is reported through onBack.
        setOnKeyListener((v, keyCode, event) -> {
            // Acts only on key release, so one press fires onBack once rather than on both down
            // and up.
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK
                    && event.getAction() == android.view.KeyEvent.ACTION_UP) {
                if (cb != null) cb.onBack();
                return true;
            }
            return false;
        });
    }

    /** Show (or re-show) for a target rect (global coords) and step text. */
    public void show(Activity host, Rect target, String stepProgress, String text, Cb callbacks) {
        this.cb = callbacks;
        if (target != null) {
            hasHighlight = true;
            // The 8dp padding gives the ring and the un-dimmed area some room around the target's
            // global rect.
            int pad = Ui.dp(getContext(), 8f);
            highlight.set(target.left - pad, target.top - pad, target.right + pad, target.bottom + pad);
        } else {
            hasHighlight = false;
        }
        buildBubble(stepProgress, text);
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        // Detaching first allows a re-show on the same or another window without a "child already
        // has a parent" error.
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        decor.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        requestFocus();
        // Position the bubble once we have a real size.
        post(this::placeBubble);
    }

    public void dismiss() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }

    private void buildBubble(String progress, String text) {
        // Clearing old children keeps a re-show from stacking a second card.
        removeAllViews();
        Context ctx = getContext();
        bubble = Ui.card(ctx);
        bubble.setOrientation(LinearLayout.VERTICAL);

        TextView pg = Ui.tv(ctx, progress, 12f, Ui.MUTED, true);
        bubble.addView(pg);

        TextView tvText = Ui.tv(ctx, text, 15f, Ui.INK, false);
        bubble.addView(tvText);

        bubble.addView(Ui.spacer(ctx, 10));

        Button next = Ui.btn(ctx, Lang.t(ctx, "guide_next"), true);
        next.setOnClickListener(v -> { if (cb != null) cb.onNext(); });
        bubble.addView(next, Ui.matchWrap(4));

        LinearLayout row = Ui.row(ctx);
        Button skip = Ui.btn(ctx, Lang.t(ctx, "guide_skip_step"), false);
        skip.setOnClickListener(v -> { if (cb != null) cb.onSkipStep(); });
        // Skip and Close share the row equally through weight 1 and zero width.
        row.addView(skip, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button close = Ui.btn(ctx, Lang.t(ctx, "guide_close"), false);
        close.setOnClickListener(v -> { if (cb != null) cb.onClose(); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(Ui.dp(ctx, 8f), 0, 0, 0);
        row.addView(close, lp);
        bubble.addView(Ui.spacer(ctx, 6));
        bubble.addView(row);

        LayoutParams blp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        blp.setMargins(Ui.dp(ctx, 16f), 0, Ui.dp(ctx, 16f), 0);
        // placeBubble sets the top margin later, so only the 16dp side margins are fixed here.
        blp.gravity = Gravity.TOP;   // we set topMargin manually
        addView(bubble, blp);
    }

    private void placeBubble() {
        if (bubble == null) return;
        int h = getHeight();
        // Measured after layout, which is why this runs from the posted runnable in show.
        int bh = bubble.getMeasuredHeight();
        LayoutParams lp = (LayoutParams) bubble.getLayoutParams();
        if (!hasHighlight) {
            // Info-only step: center the card.
            lp.topMargin = Math.max(0, (h - bh) / 2);
        } else {
            int gap = Ui.dp(getContext(), 12f);
            int belowTop = highlight.bottom + gap;
            // Below is used if the card fits under the highlight with 16dp to spare. Example:
            // h=2000, bubble 400, highlight 1600..1700, density 3. Then 1700+400+48 > 2000, so the
            // card goes above at 1600-36-400=1164.
            if (highlight.bottom + bh + Ui.dp(getContext(), 16f) <= h) {
                lp.topMargin = belowTop;
            } else {
                int above = highlight.top - gap - bh;
                // If the card fits neither below nor above, it is pinned 16dp from the bottom, or
                // at 0 on a screen shorter than the card.
                if (highlight.top - bh - Ui.dp(getContext(), 16f) >= 0) lp.topMargin = above;
                else lp.topMargin = Math.max(0, h - bh - Ui.dp(getContext(), 16f));
            }
        }
        bubble.setLayoutParams(lp);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (!hasHighlight) {
            canvas.drawRect(0, 0, w, h, dimPaint);
        } else {
            // Dim the four regions outside the highlight (cheap "hole" approximation).
            canvas.drawRect(0, 0, w, highlight.top, dimPaint);          // top
            canvas.drawRect(0, highlight.bottom, w, h, dimPaint);       // bottom
            canvas.drawRect(0, highlight.top, highlight.left, highlight.bottom, dimPaint); // left
            canvas.drawRect(highlight.right, highlight.top, w, highlight.bottom, dimPaint); // right
            // Ring around the highlight.
            float r = Ui.dp(getContext(), 10f);
            canvas.drawRoundRect(highlight.left, highlight.top, highlight.right, highlight.bottom, r, r, ringPaint);
        }
        // Children, meaning the card, are drawn last so they sit above the dim layer.
        super.dispatchDraw(canvas);
    }
}
