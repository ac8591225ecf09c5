/*
 * A scroll view whose measured height can be capped by a pixel value set at runtime; onMeasure
 * swaps the parent's height constraint for an at-most spec, never above the parent's own limit,
 * whenever a cap is set.
 */
package com.talvivia.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/** {@link ScrollView} that never grows taller than a pixel cap. A max of 0
 *  means no cap. */
public class MaxHeightScrollView extends ScrollView {

    private int maxHeightPx = 0;

    public MaxHeightScrollView(Context c)                        { super(c); }
    public MaxHeightScrollView(Context c, AttributeSet a)        { super(c, a); }

    public void setMaxHeightPx(int px) { this.maxHeightPx = px; }

    @Override protected void onMeasure(int ws, int hs) {
        int max = maxHeightPx;
        // A positive cap becomes an at-most spec, kept within any limit the parent gives;
        // zero or a negative value passes hs through unchanged.
        if (max > 0 && View.MeasureSpec.getMode(hs) != View.MeasureSpec.UNSPECIFIED)
            max = Math.min(max, View.MeasureSpec.getSize(hs));
        super.onMeasure(ws, max > 0
                ? View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST)
                : hs);
    }
}
