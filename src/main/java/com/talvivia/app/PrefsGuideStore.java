/*
 * Implements GuideEngine.GuideStore by passing each key, and step where one is given, to the
 * matching Prefs method. The constructor keeps the application context rather than the one passed
 * in.
 */
package com.talvivia.app;

import android.content.Context;

/**
 * {@link GuideEngine.GuideStore} backed by {@link Prefs}.
 */
public final class PrefsGuideStore implements GuideEngine.GuideStore {

    private final Context ctx;

    public PrefsGuideStore(Context context) {
        this.ctx = context.getApplicationContext();
    }

    @Override public boolean isDone(String key) { return Prefs.isGuideDone(ctx, key); }
    @Override public void setDone(String key) { Prefs.setGuideDone(ctx, key); }
    @Override public int getStep(String key) { return Prefs.getGuideStep(ctx, key); }
    @Override public void setStep(String key, int step) { Prefs.setGuideStep(ctx, key, step); }
    @Override public void reset(String key) { Prefs.resetGuide(ctx, key); }
}
