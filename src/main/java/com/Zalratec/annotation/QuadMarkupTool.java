/*
 * Text markup tool that keeps one page-space rectangle per marked span and converts between those
 * rectangles and the annotation's 8-value quad points. setQuadRects copies the input and
 * recomputes the view-space bounds through axisConverter. loadFrom reads quads back into
 * rectangles, and prepareAnnotation writes them out. Hit testing always fails and the shape cannot
 * be resized; subclasses supply only the subtype code.
 */
package com.Zalratec.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import com.tencent.pdfium.PDFAnnotation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class QuadMarkupTool extends RectTool {
    /**
     * Raw list of RectF in page coordinates; updateBounds converts them to view coordinates.
     */
    private List quadRects = new ArrayList();

    protected abstract int subtypeCode();

    @Override
    public final int getSubtype() {
        return subtypeCode();
    }

    @Override
    public final void loadFrom(PDFAnnotation annotation) {
        super.loadFrom(annotation);
        int[][] quadPoints = annotation.getQuadPoints();
        ArrayList rectList = new ArrayList();
        for (int[] points : quadPoints) {
            // Quads without exactly 8 values are skipped. Only x1, y1, x2 and the y of the third
            // point are read, which matches the corner layout prepareAnnotation writes.
            if (points != null && points.length == 8) {
                float left = points[0];
                float top = points[1];
                float right = points[2];
                float bottom = points[5];
                RectF rect = new RectF();
                rect.left = left;
                rect.top = top;
                rect.right = right;
                rect.bottom = bottom;
                rectList.add(rect);
            }
        }
        quadRects = rectList;
    }

    @Override
    public final boolean containsPoint(float x, float y) {
        return false;
    }

    @Override
    public final boolean isResizable() {
        return false;
    }

    @Override
    public final void prepareAnnotation() {
        // With no rectangles, no quad points are written and the annotation keeps its previous
        // ones.
        if (annotation == null || quadRects.isEmpty()) {
            return;
        }
        // Each rect becomes four corners: top-left, top-right, bottom-left, bottom-right
        int[][] quadPoints = new int[quadRects.size()][];
        for (int i = 0; i < quadRects.size(); i++) {
            RectF annoteQuadRect = (RectF) quadRects.get(i);
            quadPoints[i] = new int[8];
            // The int casts truncate, so a left of 10.7 is written as 10.
            quadPoints[i][0] = (int) annoteQuadRect.left;
            quadPoints[i][1] = (int) annoteQuadRect.top;
            quadPoints[i][2] = (int) annoteQuadRect.right;
            quadPoints[i][3] = (int) annoteQuadRect.top;
            quadPoints[i][4] = (int) annoteQuadRect.left;
            quadPoints[i][5] = (int) annoteQuadRect.bottom;
            quadPoints[i][6] = (int) annoteQuadRect.right;
            quadPoints[i][7] = (int) annoteQuadRect.bottom;
        }
        annotation.setQuadPoints(quadPoints);
        // Every subclass marks its quads with the "word" highlight type.
        annotation.setHighLightType("word");
    }

    public final void setQuadRects(List quadRects, int pageIndex) {
        // Clearing first means null or empty input leaves no rectangles and gives an empty bounds
        // rect.
        this.quadRects.clear();
        if (quadRects != null && !quadRects.isEmpty()) {
            Iterator it = quadRects.iterator();
            while (it.hasNext()) {
                RectF rect = (RectF) it.next();
                if (!rect.isEmpty()) {
                    // Empty rectangles (zero or negative width or height) are dropped. The others
                    // are copied, so later changes the caller makes to its list do not affect this
                    // tool.
                    this.quadRects.add(new RectF(rect));
                }
            }
        }
        updateBounds(pageIndex);
    }

    private void updateBounds(int pageIndex) {
        if (quadRects.isEmpty()) {
            setBounds(new RectF());
            return;
        }
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = 0.0f;
        float bottom = 0.0f;
        Iterator it = quadRects.iterator();
        while (it.hasNext()) {
            RectF rect = (RectF) it.next();
            if (rect.left < left) {
                left = rect.left;
            }
            if (rect.right > right) {
                right = rect.right;
            }
            if (rect.top < top) {
                top = rect.top;
            }
            if (rect.bottom > bottom) {
                bottom = rect.bottom;
            }
        }
        if (left > right) {
            left = right;
        }
        if (top > bottom) {
            top = bottom;
        }
        // The union is built in page space first, then each corner is converted. For example,
        // rects (10,20,50,30) and (12,40,60,55) give the page box (10,20,60,55) before conversion.
        PointF startPoint = axisConverter.pagePointToView(pageIndex, left, top);
        PointF endPoint = axisConverter.pagePointToView(pageIndex, right, bottom);
        setBounds(new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y));
    }
}
