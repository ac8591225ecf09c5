/*
 * Walks the user through a fixed, named sequence of guide steps and keeps the position in a
 * GuideStore so it survives between sessions. stepsFor builds the step list for a flow name and
 * the constructor restores the saved index. Callers read current, then call advance, skipAll or
 * pause, each of which writes the new position back. The index runs from 0 to stepCount, and
 * reaching stepCount means complete. Completing also marks the flow done and saves position 0, so
 * a replay begins at the first step.
 */
package com.talvivia.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Deterministic guide flow engine.
 *
 * A flow is an ordered list of Steps; each Step names the SCREEN, the TARGET
 * widget to spotlight, and a narration text key. The user's position per flow
 * is persisted so a flow can be resumed.
 *
 * This class is pure logic (no Android deps) so it is unit-testable.
 * Persistence is injected through {@link GuideStore}.
 */
public final class GuideEngine {

    /** Screen keys used by the guide flows. */
    public static final String SCREEN_HOME = "home";
    public static final String SCREEN_PRODUCTS = "products";
    public static final String SCREEN_PRODUCT_EDIT = "product_edit";
    public static final String SCREEN_PRINTER = "printer";
    public static final String SCREEN_POS = "pos";
    public static final String SCREEN_CART = "cart";
    public static final String SCREEN_CHECKOUT = "checkout";

    public static final String FLOW_ADD_PRODUCT = "add_product";
    public static final String FLOW_PRINTER = "printer";
    public static final String FLOW_SALE = "sale";

    /** One step of a guide: the screen it lives on, the target id to
     *  spotlight there (null = informational step, no spotlight), and the
     *  narration text key. */
    public static final class Step {
        public final String screen;
        public final String targetKey;   // null for an info-only step
        public final String textKey;

        public Step(String screen, String targetKey, String textKey) {
            this.screen = screen;
            this.targetKey = targetKey;
            this.textKey = textKey;
        }

        /** An info-only step has no target to spotlight. */
        public boolean isInfoOnly() { return targetKey == null; }
    }

    /** Persistence contract — injected so the engine is Android-free. */
    public interface GuideStore {
        int getStep(String flow);
        void setStep(String flow, int step);
        boolean isDone(String flow);
        void setDone(String flow);
        void reset(String flow);
    }

    private final String flow;
    private final List<Step> steps;
    private final GuideStore store;
    private int index;   // 0-based current step; == steps.size() when complete

    /** Ordered step list for a known flow (empty for an unknown flow). */
    public static List<Step> stepsFor(String flow) {
        // A fresh list is built on each call, so one engine's list is never shared with another;
        // an unknown flow name yields an empty list.
        List<Step> out = new ArrayList<>();
        if (FLOW_ADD_PRODUCT.equals(flow)) {
            out.add(new Step(SCREEN_HOME, "tile_products", "guide_add_1"));
            out.add(new Step(SCREEN_PRODUCTS, "products_add", "guide_add_2"));
            out.add(new Step(SCREEN_PRODUCT_EDIT, "edit_name", "guide_add_3"));
            out.add(new Step(SCREEN_PRODUCT_EDIT, "edit_price", "guide_add_4"));
            out.add(new Step(SCREEN_PRODUCT_EDIT, "edit_stock", "guide_add_5"));
            out.add(new Step(SCREEN_PRODUCT_EDIT, "edit_save", "guide_add_6"));
        } else if (FLOW_PRINTER.equals(flow)) {
            out.add(new Step(SCREEN_HOME, "tile_printer", "guide_printer_1"));
            out.add(new Step(SCREEN_PRINTER, "printer_type", "guide_printer_2"));
            out.add(new Step(SCREEN_PRINTER, "printer_pair", "guide_printer_3"));
            out.add(new Step(SCREEN_PRINTER, "printer_test", "guide_printer_4"));
        } else if (FLOW_SALE.equals(flow)) {
            out.add(new Step(SCREEN_HOME, "nav_pos", "guide_sale_1"));
            out.add(new Step(SCREEN_POS, "pos_product", "guide_sale_2"));
            out.add(new Step(SCREEN_POS, "nav_cart", "guide_sale_3"));
            out.add(new Step(SCREEN_CART, "cart_charge", "guide_sale_4"));
            out.add(new Step(SCREEN_CHECKOUT, "checkout_pay", "guide_sale_5"));
            // The last sale step has a null target, which makes isInfoOnly true, so its narration
            // is shown without a spotlight.
            out.add(new Step(SCREEN_CHECKOUT, null, "guide_sale_6")); // info: outcome
        }
        return out;
    }

    public static boolean isKnownFlow(String flow) {
        return FLOW_ADD_PRODUCT.equals(flow) || FLOW_PRINTER.equals(flow)
                || FLOW_SALE.equals(flow);
    }

    public GuideEngine(String flow, GuideStore store) {
        this.flow = flow;
        this.store = store;
        this.steps = stepsFor(flow);
        // Resume where the user left off, clamped to the current step count.
        int resume = store == null ? 0 : store.getStep(flow);
        // A null store always resumes at 0. Otherwise the saved index is clamped to the range 0 to
        // stepCount - 1, so a resume never starts complete: a saved 9 on the six-step add_product
        // flow resumes at index 5, and a negative value resumes at 0. With no steps the index is
        // 0, which equals stepCount, so isComplete is true at once.
        this.index = Math.max(0, Math.min(resume, Math.max(0, steps.size() - 1)));
        if (steps.isEmpty()) this.index = 0;
    }

    public String flow() { return flow; }

    public int stepCount() { return steps.size(); }

    public int index() { return index; }

    /** The current step, or null when the flow is complete / has no steps. */
    public Step current() {
        if (index < 0 || index >= steps.size()) return null;
        return steps.get(index);
    }

    public boolean isComplete() {
        return index >= steps.size();
    }

    /** Advance one step. Persists the position; completing the last step
     *  marks the flow done. */
    public void advance() {
        // The index rises before any store call, so the in-memory position moves even with a null
        // store. A call while already complete pushes it past stepCount, where current still
        // returns null and isComplete stays true.
        index++;
        if (store == null) return;
        if (index >= steps.size()) {
            store.setDone(flow);
            store.setStep(flow, 0); // done — a replay starts fresh
        } else {
            store.setStep(flow, index);
        }
    }

    /** Skip the whole flow: marks it done and resets the saved position. */
    public void skipAll() {
        // Setting the index to stepCount makes current return null and isComplete true without
        // stepping through the remaining steps.
        index = steps.size();
        if (store != null) {
            store.setDone(flow);
            store.setStep(flow, 0);
        }
    }

    /** Persist the current position without changing it, so the flow can be
     *  resumed later. */
    public void pause() {
        // The index is saved as it stands while the flow is in progress; a completed flow keeps
        // position 0, so a replay still begins at the first step.
        if (store != null) store.setStep(flow, isComplete() ? 0 : index);
    }
}
