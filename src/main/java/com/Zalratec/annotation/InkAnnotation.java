package com.Zalratec.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;

import com.Zalratec.PDFScrollView;
import com.tencent.pdfium.PDFAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * Freehand stroke. path holds the drawn curve in view coordinates; points holds the samples that
 * are saved.
 */
public final class InkAnnotation extends BaseAnnotation {
    private Path path;
    private RectF pathBounds;
    private List points;
    private float lastX;
    private float lastY;

    @Override
    public final int getSubtype() {
        return PDFAnnotation.TYPE_INK;
    }

    @Override
    public final int getReaderType() {
        return 4;
    }

    @Override
    public final boolean isResizable() {
        return false;
    }

    public InkAnnotation() {
        this.path = new Path();
    }

    @Override
    protected final void drawBounds(Canvas canvas, RectF rectF) {
        canvas.drawRect(rectF, this.paint2);
    }

    @Override
    protected final void drawContent(Canvas canvas) {
        if (this.path != null) {
            this.paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawPath(this.path, this.paint);
        }
    }

    @Override
    protected final void onTouchDown(float f, float f2) {
        this.points = new ArrayList();
        // y is clamped so the stroke's half width stays between minY and maxY. pathBounds starts
        // as this single point.
        if (f2 > this.maxY - (this.strokeWidth / 2.0f)) {
            f2 = this.maxY - (this.strokeWidth / 2.0f);
        } else if (f2 < this.minY + (this.strokeWidth / 2.0f)) {
            f2 = this.minY + (this.strokeWidth / 2.0f);
        }
        this.points.add(new PointF(f, f2));
        this.pathBounds = new RectF(f, f2, f, f2);
        this.path.moveTo(f, f2);
        this.lastX = f;
        this.lastY = f2;
    }

    @Override
    protected final void onTouchMove(float f, float f2) {
        // Moves without a preceding touch-down are ignored.
        if (this.points == null) {
            return;
        }
        // The clamp side is picked from the direction relative to the last recorded point.
        if (f2 >= ((PointF) this.points.get(this.points.size() - 1)).y) {
            f2 = Math.min(f2, this.maxY - (this.strokeWidth / 2.0f));
        } else {
            f2 = Math.max(f2, this.minY + (this.strokeWidth / 2.0f));
        }
        // Smooth larger jumps by using the midpoint with the previous point
        if (Math.abs(f - this.lastX) >= 3.0f || Math.abs(f2 - this.lastY) >= 3.0f) {
            // Example: last (0,0) and new (10,0) records (5,0); moves under 3 px are kept as is.
            f = (f + this.lastX) / 2.0f;
            f2 = (f2 + this.lastY) / 2.0f;
        }
        this.points.add(new PointF(f, f2));
        // The previous point is the control point, which rounds off the corners between samples.
        this.path.quadTo(this.lastX, this.lastY, f, f2);
        this.lastX = f;
        this.lastY = f2;
    }

    @Override
    protected final void onTouchUp(float f, float f2) {
        if (this.points == null) {
            return;
        }
        if (f2 >= ((PointF) this.points.get(this.points.size() - 1)).y) {
            f2 = Math.min(f2, this.maxY - (this.strokeWidth / 2.0f));
        } else {
            f2 = Math.max(f2, this.minY + (this.strokeWidth / 2.0f));
        }
        // The final point is clamped but not smoothed, so the stroke ends where the finger lifted.
        this.points.add(new PointF(f, f2));
        this.path.quadTo(this.lastX, this.lastY, f, f2);
        // Recorded points are replaced by even samples before bounds are computed, so the bounds
        // match what is saved.
        this.points = resamplePoints();
        updatePathBounds();
        setBounds(inflateRect(this.pathBounds));
    }

    private void updatePathBounds() {
        // Only grows pathBounds, which already holds the touch-down point, so an empty list keeps
        // that point as the bounds.
        for (PointF pointF : (List<PointF>) this.points) {
            if (pointF.x < this.pathBounds.left) {
                this.pathBounds.left = pointF.x;
            }
            if (pointF.x > this.pathBounds.right) {
                this.pathBounds.right = pointF.x;
            }
            if (pointF.y < this.pathBounds.top) {
                this.pathBounds.top = pointF.y;
            }
            if (pointF.y > this.pathBounds.bottom) {
                this.pathBounds.bottom = pointF.y;
            }
        }
    }

    // Samples the drawn path evenly, three positions per recorded point
    private List resamplePoints() {
        List arrayList = new ArrayList();
        PathMeasure pathMeasure = new PathMeasure(this.path, false);
        float length = pathMeasure.getLength();
        // Example: length 300 with 10 points gives a step of 10 and at most 30 samples at 0..290.
        // A zero-length path, such as a tap, yields an empty list.
        float size = length / ((float) (this.points.size() * 3));
        float[] fArr = new float[2];
        float f = 0.0f;
        for (int i = 0; f < length && i < this.points.size() * 3; i++) {
            pathMeasure.getPosTan(f, fArr, null);
            arrayList.add(i, new PointF(fArr[0], fArr[1]));
            f += size;
        }
        return arrayList;
    }

    @Override
    public final void beginMove(float f, float f2) {
        super.beginMove(f, f2);
    }

    @Override
    public final void updateMove(float f, float f2) {
        super.updateMove(f, f2);
    }

    @Override
    public final void endMove(float f, float f2) {
        // Points move only while selected, matching when super applies the offset to bounds. This
        // must run before super clears moveOffset.
        if (isSelected() && this.moveOffset != null) {
            if (this.points != null) {
                for (PointF pointF : (List<PointF>) this.points) {
                    pointF.x += this.moveOffset.x;
                    pointF.y += this.moveOffset.y;
                }
            }
        }
        super.endMove(f, f2);
    }

    @Override
    public final void loadFrom(PDFAnnotation pDFAnnotation) {
        super.loadFrom(pDFAnnotation);
        float[] inkList = pDFAnnotation.getInkList();
        if (inkList != null) {
            this.points = new ArrayList();
            int i = 0;
            while (true) {
                // inkList is flat x,y pairs in page coordinates; a trailing odd value is ignored.
                // A null list leaves the points unchanged.
                if (i >= inkList.length / 2) {
                    break;
                }
                PDFScrollView pDFScrollView = this.axisConverter;
                int i3 = this.pageNumber;
                int i4 = i * 2;
                PointF pointF = pDFScrollView.pagePointToView(i3, inkList[i4], inkList[i4 + 1]);
                this.points.add(pointF);
                i++;
            }
        }
    }

    @Override
    public final void prepareAnnotation() {
        float[] fArr = null;
        if (this.points != null) {
            // With no points, null is passed to setInkList.
            fArr = new float[(this.points.size() << 1)];
            for (int i = 0; i < this.points.size(); i++) {
                PointF pointF = (PointF) this.points.get(i);
                PointF viewPointToPage = this.axisConverter.viewPointToPage(pointF.x, pointF.y, this.pageNumber);
                int i2 = i * 2;
                fArr[i2] = viewPointToPage.x;
                fArr[i2 + 1] = viewPointToPage.y;
            }
        }
        this.annotation.setInkList(fArr);
    }
}
