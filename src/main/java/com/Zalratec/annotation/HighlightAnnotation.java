package com.Zalratec.annotation;

import android.graphics.PointF;

import com.tencent.pdfium.PDFAnnotation;

/**
 * Rectangular highlight stored as a single quad.
 */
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
            // One quad of four corners in page coordinates: (left,top), (right,top),
            // (left,bottom), (right,bottom). The int casts truncate, e.g. 12.9 becomes 12.
            // Requires non-null bounds.
            int[][] iArr = new int[][]{new int[8]};
            PointF viewPointToPage = this.axisConverter.viewPointToPage(this.bounds.left, this.bounds.top, this.pageNumber);
            PointF viewPointToPage2 = this.axisConverter.viewPointToPage(this.bounds.right, this.bounds.bottom, this.pageNumber);
            iArr[0][0] = (int) viewPointToPage.x;
            iArr[0][1] = (int) viewPointToPage.y;
            iArr[0][2] = (int) viewPointToPage2.x;
            iArr[0][3] = (int) viewPointToPage.y;
            iArr[0][4] = (int) viewPointToPage.x;
            iArr[0][5] = (int) viewPointToPage2.y;
            iArr[0][6] = (int) viewPointToPage2.x;
            iArr[0][7] = (int) viewPointToPage2.y;
            this.annotation.setQuadPoints(iArr);
            this.annotation.setHighLightType("rect");
        }
    }
}
