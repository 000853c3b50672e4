/*
 * Saves a rectangle highlight. prepareAnnotation converts the corners of bounds to page
 * coordinates and stores them as a single quad with highlight type "rect". Only the subtype, the
 * reader type and this quad are defined here.
 */
package com.Zalratec.annotation;

import android.graphics.PointF;

import com.tencent.pdfium.PDFAnnotation;

public final class HighlightAnnotation extends RectTool {
    @Override
    public final int getSubtype() {
        return PDFAnnotation.TYPE_HIGHLIGHT;
    }

    @Override
    public final int getReaderType() {
        return 2;
    }

    @Override
    public final void prepareAnnotation() {
        if (this.annotation != null) {
            // One quad of eight ints in the order top-left, top-right, bottom-left, bottom-right.
            // Each coordinate is truncated toward zero, so 12.9 becomes 12. Requires non-null
            // bounds.
            int[][] quadPoints = new int[][]{new int[8]};
            PointF topLeft = this.axisConverter.viewPointToPage(this.bounds.left, this.bounds.top, this.pageNumber);
            PointF bottomRight = this.axisConverter.viewPointToPage(this.bounds.right, this.bounds.bottom, this.pageNumber);
            quadPoints[0][0] = (int) topLeft.x;
            quadPoints[0][1] = (int) topLeft.y;
            quadPoints[0][2] = (int) bottomRight.x;
            quadPoints[0][3] = (int) topLeft.y;
            quadPoints[0][4] = (int) topLeft.x;
            quadPoints[0][5] = (int) bottomRight.y;
            quadPoints[0][6] = (int) bottomRight.x;
            quadPoints[0][7] = (int) bottomRight.y;
            this.annotation.setQuadPoints(quadPoints);
            this.annotation.setHighLightType("rect");
        }
    }
}
