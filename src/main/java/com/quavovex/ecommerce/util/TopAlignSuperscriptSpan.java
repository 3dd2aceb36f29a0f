/*
 * Draws text at a fraction of the surrounding size and lines up its top with the top of the
 * full-size text, instead of raising it by a fixed amount. The shift is recomputed from the
 * paint's ascent on both the draw and the measure pass, so layout and rendering agree.
 */
package com.quavovex.ecommerce.util;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.SuperscriptSpan;

public class TopAlignSuperscriptSpan extends SuperscriptSpan {

    /**
     * Divisor for the text size: 2 halves it.
     */
    protected int fontScale = 2;
    protected float shiftPercentage = 0;

    // Package-private constructor, callers are expected to pass in a percentage
    TopAlignSuperscriptSpan() {

    }

    public TopAlignSuperscriptSpan(float percent) {
        // Values outside the open range 0 to 1 leave the shift at 0, which aligns the tops
        // exactly.
        if (percent > 0 && percent < 1.0) {
            shiftPercentage = percent;
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        float oldAscent = ds.ascent(); // Remember the old ascent for alignment
        ds.setTextSize(ds.getTextSize() / fontScale); // Shrink text
        Paint.FontMetrics metrics = ds.getFontMetrics();
        // Both ascents are scaled by (1 - p), so the shift equals (1 - p) times (oldAscent -
        // newAscent). With ascent -20, p 0.3 and new ascent -10, it is -14 - (-7) = -7, raising
        // the small text 7 pixels.
        ds.baselineShift = (int) (ds.baselineShift + (oldAscent - (oldAscent * shiftPercentage) - (metrics.ascent - (metrics.ascent * shiftPercentage))));
    }

    @Override
    public void updateMeasureState(TextPaint ds) {
        updateDrawState(ds);
    }
}
