package com.meltaria.mano.phone114;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * A phone's font metrics for Paint: without native graphics (none on Arm here) Robolectric's Paint
 * has a zero ascent and descent, so text drawn into a bitmap would have no height.
 */
@Implements(Paint.class)
public class DeviceFontMetrics extends ShadowPaint {

    @Implementation
    protected float ascent() {
        // Ascent is negative, above the baseline: at 10 px text it is -9.3 and descent 2.4, so
        // 11.7 px tall.
        return -0.93f * getTextSize();
    }

    @Implementation
    protected float descent() {
        return 0.24f * getTextSize();
    }
}
