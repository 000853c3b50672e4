/*
 * Stamp tool that ignores touch input and draws no content of its own; only its frame is drawn.
 * When applyTo runs, applyExtras hands the stamp name and size to the annotation before
 * applyProperties.
 */
package com.Zalratec.annotation;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.tencent.pdfium.PDFAnnotation;

public final class StampTool extends BaseAnnotation {
    String stampName;
    int stampWidth;
    int stampHeight;

    @Override
    protected final void drawBounds(Canvas canvas, RectF rect) {
        canvas.drawRect(rect, framePaint);
    }

    @Override
    public final void applyExtras() {
        // The package-private fields are passed as they are, so they stay null and 0 unless other
        // code in the package sets them.
        annotation.setStampInfo(stampName, stampWidth, stampHeight);
    }

    @Override
    protected final void onTouchDown(float x, float y) {
    }

    @Override
    protected final void onTouchMove(float x, float y) {
    }

    @Override
    protected final void onTouchUp(float x, float y) {
    }

    @Override
    protected final void drawContent(Canvas canvas) {
    }

    @Override
    public final int getReaderType() {
        return 11;
    }

    @Override
    public final int getSubtype() {
        return PDFAnnotation.TYPE_STAMP;
    }

    @Override
    public final boolean isResizable() {
        return true;
    }
}
