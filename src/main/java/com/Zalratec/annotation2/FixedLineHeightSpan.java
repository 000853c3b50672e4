package com.Zalratec.annotation2;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public class FixedLineHeightSpan implements LineHeightSpan {
    private final int fixedHeight;

    public FixedLineHeightSpan(int height){
        fixedHeight = height;
    }

    public final int getHeight() {
        return fixedHeight;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
        // Get current height of line
        int currentHeight = fm.descent - fm.ascent;
        // Zero or negative metrics would break the division below, so they are left unchanged.
        if (currentHeight <= 0) {
            return;
        }

        float proportion = (float) fixedHeight / currentHeight;

        // Scale the descent by the proportion and fit the ascent to the fixed height
        fm.descent = Math.round(fm.descent * proportion);
        // Keeps descent's share of the height. E.g. ascent -30, descent 10, fixed 20: proportion
        // 0.5, descent 5, ascent -15.
        fm.ascent = fm.descent - fixedHeight;
    }
}
