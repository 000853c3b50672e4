/*
 * Draws an oval inside mRect with the shape paint. A selected oval is framed with a plain
 * rectangle at its display bounds, and the PDF subtype is circle.
 */
package com.Zalratec.annotation;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.tencent.pdfium.PDFAnnotation;

public final class OvalAnnotation extends RectTool {
    @Override
    public final int getSubtype() {
        return PDFAnnotation.TYPE_CIRCLE;
    }

    @Override
    protected final void drawContent(Canvas canvas) {
        canvas.drawOval(this.mRect, this.paint);
    }

    @Override
    protected final void drawBounds(Canvas canvas, RectF rect) {
        canvas.drawRect(rect, this.framePaint);
    }

    @Override
    public final int getReaderType() {
        return 1;
    }
}
