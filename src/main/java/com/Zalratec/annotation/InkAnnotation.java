/*
 * Records a freehand stroke and keeps it in a PDF ink annotation. Touch down starts a path and a
 * point list, with y kept half a stroke inside minY and maxY. Moves add quadratic segments through
 * smoothed points. Touch up ends the path, replaces the recorded points with evenly spaced samples
 * along it, and sets bounds to their extent plus half the stroke. Moving shifts those points along
 * with the bounds, loadFrom fills them from page coordinates, and prepareAnnotation writes them
 * back as an ink list.
 */
package com.Zalratec.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;

import com.tencent.pdfium.PDFAnnotation;

import java.util.ArrayList;
import java.util.List;

public final class InkAnnotation extends BaseAnnotation {
    /**
     * drawContent draws this path, and the touch handlers build it; loadFrom fills only the
     * points.
     */
    private Path path;
    /**
     * Starts as the touch-down point and grows in updatePathBounds to cover every sampled point.
     */
    private RectF pathBounds;
    /**
     * A list of PointF in view coordinates, null until touch down or a loadFrom with an ink list.
     */
    private List points;
    /**
     * The end of the previous segment, used as the control point of the next quadTo.
     */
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
    protected final void drawBounds(Canvas canvas, RectF rect) {
        canvas.drawRect(rect, this.framePaint);
    }

    @Override
    protected final void drawContent(Canvas canvas) {
        if (this.path != null) {
            this.paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawPath(this.path, this.paint);
        }
    }

    @Override
    protected final void onTouchDown(float x, float y) {
        this.points = new ArrayList();
        // y is clamped so the stroke, half its width on each side, stays within minY and maxY. For
        // example, maxY 800 and stroke 10 cap y at 795.
        if (y > this.maxY - (this.strokeWidth / 2.0f)) {
            y = this.maxY - (this.strokeWidth / 2.0f);
        } else if (y < this.minY + (this.strokeWidth / 2.0f)) {
            y = this.minY + (this.strokeWidth / 2.0f);
        }
        this.points.add(new PointF(x, y));
        this.pathBounds = new RectF(x, y, x, y);
        this.path.moveTo(x, y);
        this.lastX = x;
        this.lastY = y;
    }

    @Override
    protected final void onTouchMove(float x, float y) {
        if (this.points == null) {
            return;
        }
        // The side that is clamped depends on direction from the last recorded point: downward
        // moves are capped at the bottom limit, upward ones at the top.
        if (y >= ((PointF) this.points.get(this.points.size() - 1)).y) {
            y = Math.min(y, this.maxY - (this.strokeWidth / 2.0f));
        } else {
            y = Math.max(y, this.minY + (this.strokeWidth / 2.0f));
        }
        // Smooth larger jumps by using the midpoint with the previous point
        if (Math.abs(x - this.lastX) >= 3.0f || Math.abs(y - this.lastY) >= 3.0f) {
            // For example, last (10,10) and touch (20,10) move by 10, which is at least 3, so the
            // point used is (15,10). Moves under 3 on both axes are kept as they are.
            x = (x + this.lastX) / 2.0f;
            y = (y + this.lastY) / 2.0f;
        }
        this.points.add(new PointF(x, y));
        this.path.quadTo(this.lastX, this.lastY, x, y);
        this.lastX = x;
        this.lastY = y;
    }

    @Override
    protected final void onTouchUp(float x, float y) {
        if (this.points == null) {
            return;
        }
        if (y >= ((PointF) this.points.get(this.points.size() - 1)).y) {
            y = Math.min(y, this.maxY - (this.strokeWidth / 2.0f));
        } else {
            y = Math.max(y, this.minY + (this.strokeWidth / 2.0f));
        }
        this.points.add(new PointF(x, y));
        // The final point is added without smoothing, with the previous point as the control
        // point.
        this.path.quadTo(this.lastX, this.lastY, x, y);
        // Resampling runs before updatePathBounds so the bounds cover the samples, which lie on
        // the drawn curve. The bounds still include the touch-down point pathBounds started with.
        this.points = resamplePoints();
        updatePathBounds();
        setBounds(inflateRect(this.pathBounds));
    }

    private void updatePathBounds() {
        for (PointF point : (List<PointF>) this.points) {
            if (point.x < this.pathBounds.left) {
                this.pathBounds.left = point.x;
            }
            if (point.x > this.pathBounds.right) {
                this.pathBounds.right = point.x;
            }
            if (point.y < this.pathBounds.top) {
                this.pathBounds.top = point.y;
            }
            if (point.y > this.pathBounds.bottom) {
                this.pathBounds.bottom = point.y;
            }
        }
    }

    // Samples the drawn path evenly, three positions per recorded point
    private List resamplePoints() {
        List samples = new ArrayList();
        PathMeasure pathMeasure = new PathMeasure(this.path, false);
        float length = pathMeasure.getLength();
        // For example, a path of length 300 with 10 recorded points gives 30 slots and a step of
        // 10, sampled at 0, 10 and so on up to 290. A zero-length path yields no samples, leaving
        // the bounds at the touch-down point.
        float step = length / (this.points.size() * 3);
        float[] position = new float[2];
        float distance = 0.0f;
        for (int i = 0; distance < length && i < this.points.size() * 3; i++) {
            pathMeasure.getPosTan(distance, position, null);
            samples.add(i, new PointF(position[0], position[1]));
            distance += step;
        }
        return samples;
    }

    @Override
    public final void beginMove(float x, float y) {
        super.beginMove(x, y);
    }

    @Override
    public final void updateMove(float x, float y) {
        super.updateMove(x, y);
    }

    @Override
    public final void endMove(float x, float y) {
        // Points move only while selected, matching when super applies the offset to bounds. This
        // must run before super clears moveOffset.
        if (isSelected() && this.moveOffset != null) {
            if (this.points != null) {
                for (PointF point : (List<PointF>) this.points) {
                    point.x += this.moveOffset.x;
                    point.y += this.moveOffset.y;
                }
            }
        }
        super.endMove(x, y);
    }

    @Override
    public final void loadFrom(PDFAnnotation annotation) {
        super.loadFrom(annotation);
        float[] inkList = annotation.getInkList();
        // The ink list holds x,y pairs in page coordinates. Integer halving ignores an odd
        // trailing value, and a null list keeps the current points.
        if (inkList != null) {
            this.points = new ArrayList();
            int i = 0;
            while (true) {
                if (i >= inkList.length / 2) {
                    break;
                }
                int index = i * 2;
                PointF point = this.axisConverter.pagePointToView(this.pageNumber, inkList[index], inkList[index + 1]);
                this.points.add(point);
                i++;
            }
        }
    }

    @Override
    public final void prepareAnnotation() {
        // With no points, the annotation receives a null ink list.
        float[] inkList = null;
        if (this.points != null) {
            // Shifting left by one doubles the count, giving two floats per point.
            inkList = new float[(this.points.size() << 1)];
            for (int i = 0; i < this.points.size(); i++) {
                PointF point = (PointF) this.points.get(i);
                PointF pagePoint = this.axisConverter.viewPointToPage(point.x, point.y, this.pageNumber);
                int index = i * 2;
                inkList[index] = pagePoint.x;
                inkList[index + 1] = pagePoint.y;
            }
        }
        this.annotation.setInkList(inkList);
    }
}
