/*
 * Draws an arrow from a touch-down point to the drag point and keeps it in step with a PDF
 * annotation. The points array holds the tail, the tip and two head wing ends in view coordinates.
 * Touch down puts all four at the touch, moves update the tip, and touch up fixes the tip and sets
 * bounds from the points. drawContent recomputes both wings from tail and tip on each draw.
 * loadFrom fills the points from eight page coordinates, and prepareAnnotation writes them back
 * converted to page coordinates.
 */
package com.Zalratec.annotation;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.tencent.pdfium.PDFAnnotation;

public final class ArrowAnnotation extends BaseAnnotation {
    /**
     * A reused path, reset at the start of each drawContent before the shaft and head are added
     * again.
     */
    private Path arrowPath;
    /**
     * Four slots: 0 is the tail, 1 the tip, and 2 and 3 the wing ends. Each is replaced by a new
     * PointF rather than edited, except in endMove.
     */
    private PointF[] points;

    @Override
    public final int getSubtype() {
        return PDFAnnotation.TYPE_ARROW;
    }

    @Override
    public final int getReaderType() {
        return 9;
    }

    @Override
    public final boolean isResizable() {
        return false;
    }

    public ArrowAnnotation() {
        this.points = new PointF[4];
        this.arrowPath = new Path();
    }

    @Override
    protected final void drawBounds(Canvas canvas, RectF rect) {
        canvas.drawRect(rect, this.framePaint);
    }

    @Override
    protected final void drawContent(Canvas canvas) {
        double headLength;
        double dx = Math.abs(this.points[1].x - this.points[0].x);
        double dy = Math.abs(this.points[1].y - this.points[0].y);
        double length = Math.sqrt((dx * dx) + (dy * dy));
        // Arrow head length: 4/5 of the line, capped at 40 for long lines
        if (length > 50.0d) {
            headLength = 40.0d;
        } else {
            headLength = (length * 4.0d) / 5.0d;
        }
        this.arrowPath.reset();
        float tipX = this.points[1].x;
        float tipY = this.points[1].y;
        float tailX = this.points[0].x;
        float tailY = this.points[0].y;
        float levelY = this.points[1].y;
        float dirX = tailX - tipX;
        float refX = -1.0f;
        float dirY = tailY - tipY;
        // refY is always zero because levelY is the tip's own y. The reference is therefore the
        // vector (-1, 0), and the angle is that of the tip-to-tail direction against pointing
        // left.
        float refY = levelY - tipY;
        // Angle of the line measured against the horizontal, in degrees
        double norms = Math.sqrt((Math.abs(dirX * dirX) + Math.abs(dirY * dirY)) * (Math.abs(refX * refX) + Math.abs(refY * refY)));
        double dot = (dirX * refX) + (dirY * refY);
        // A tip on the tail has no direction; it is taken as angle 0 rather than 0/0.
        double angle = norms == 0.0d ? 0.0d : (Math.acos(dot / norms) * 180.0d) / Math.PI;
        // acos only yields 0 to 180 degrees. When the tip is above the tail, the angle is mirrored
        // into 180 to 360, so the wings land behind the tip. For example, tip (0,0) over tail
        // (0,100) gives 90, which becomes 270.
        if (this.points[1].y < this.points[0].y) {
            angle = 360.0d - angle;
        }
        // The two head wings sit 30 degrees to either side of the line
        double radians = ((angle + 30.0d) * Math.PI) / 180.0d;
        float wingDy = (float) (Math.sin(radians) * headLength);
        float wingDx = (float) (Math.cos(radians) * headLength);
        // For tail (0,0) and tip (100,0), the angle is 0 and the head is 40. The wings land at
        // about (65.4, -20) and (65.4, 20), behind the tip on either side.
        this.points[2] = new PointF(this.points[1].x - wingDx, this.points[1].y - wingDy);
        radians = ((angle - 30.0d) * Math.PI) / 180.0d;
        wingDy = (float) (Math.sin(radians) * headLength);
        wingDx = (float) (Math.cos(radians) * headLength);
        this.points[3] = new PointF(this.points[1].x - wingDx, this.points[1].y - wingDy);
        // The shaft and the head are separate subpaths, so the second moveTo keeps the shaft end
        // from being joined to the first wing.
        this.arrowPath.moveTo(this.points[0].x, this.points[0].y);
        this.arrowPath.lineTo(this.points[1].x, this.points[1].y);
        this.arrowPath.moveTo(this.points[2].x, this.points[2].y);
        this.arrowPath.lineTo(this.points[1].x, this.points[1].y);
        this.arrowPath.lineTo(this.points[3].x, this.points[3].y);
        canvas.drawPath(this.arrowPath, this.paint);
    }

    @Override
    protected final void onTouchDown(float x, float y) {
        // Every slot gets its own new point at the touch, so the wing slots are not null before
        // the first draw.
        this.points[0] = new PointF(x, y);
        this.points[1] = new PointF(x, y);
        this.points[2] = new PointF(x, y);
        this.points[3] = new PointF(x, y);
    }

    @Override
    protected final void onTouchMove(float x, float y) {
        this.points[1] = new PointF(x, y);
    }

    @Override
    protected final void onTouchUp(float x, float y) {
        // The bounds below use the wing positions left by the latest drawContent, not positions
        // recomputed for this final tip.
        this.points[1] = new PointF(x, y);
        // The bounds are the min and max x and y over all four points.
        float left = this.points[0].x;
        float top = this.points[0].y;
        float right = this.points[0].x;
        float bottom = this.points[0].y;
        for (int i = 1; i < 4; i++) {
            if (this.points[i].x < left) {
                left = this.points[i].x;
            }
            if (this.points[i].x > right) {
                right = this.points[i].x;
            }
            if (this.points[i].y < top) {
                top = this.points[i].y;
            }
            if (this.points[i].y > bottom) {
                bottom = this.points[i].y;
            }
        }
        // Half the stroke is added on every side. For example, points spanning x 10 to 60 with
        // stroke 4 give left 8 and right 62.
        setBounds(new RectF(left - (this.strokeWidth / 2.0f), top - (this.strokeWidth / 2.0f), right + (this.strokeWidth / 2.0f), bottom + (this.strokeWidth / 2.0f)));
    }

    @Override
    public final void endMove(float x, float y) {
        // Points must be shifted before super.endMove, which clears moveOffset.
        if (this.moveOffset != null) {
            // Each point is shifted in place, so the tail, tip and both wings move by the same
            // offset as the bounds.
            for (PointF point : this.points) {
                point.x += this.moveOffset.x;
                point.y += this.moveOffset.y;
            }
        }
        super.endMove(x, y);
    }

    @Override
    public final void loadFrom(PDFAnnotation annotation) {
        super.loadFrom(annotation);
        float[] arrowPoints = annotation.getArrowPoints();
        // Any array that is not exactly eight floats long leaves the points unchanged. The pairs
        // are tail, tip, then the two wings, each converted to view coordinates on this
        // annotation's page, after the base class has loaded color and stroke.
        if (arrowPoints != null && arrowPoints.length == 8) {
            this.points[0] = this.axisConverter.pagePointToView(this.pageNumber, arrowPoints[0], arrowPoints[1]);
            this.points[1] = this.axisConverter.pagePointToView(this.pageNumber, arrowPoints[2], arrowPoints[3]);
            this.points[2] = this.axisConverter.pagePointToView(this.pageNumber, arrowPoints[4], arrowPoints[5]);
            this.points[3] = this.axisConverter.pagePointToView(this.pageNumber, arrowPoints[6], arrowPoints[7]);
        }
    }

    @Override
    public final void prepareAnnotation() {
        // Writes the same tail, tip and wing order that loadFrom reads, converted back to page
        // coordinates.
        if (this.points != null) {
            if (this.points.length == 4) {
                PointF tail = this.axisConverter.viewPointToPage(this.points[0].x, this.points[0].y, this.pageNumber);
                PointF tip = this.axisConverter.viewPointToPage(this.points[1].x, this.points[1].y, this.pageNumber);
                PointF wing = this.axisConverter.viewPointToPage(this.points[2].x, this.points[2].y, this.pageNumber);
                PointF otherWing = this.axisConverter.viewPointToPage(this.points[3].x, this.points[3].y, this.pageNumber);
                this.annotation.setArrowPoints(new float[]{tail.x, tail.y, tip.x, tip.y, wing.x, wing.y, otherWing.x, otherWing.y});
            }
        }
    }
}
