package com.Zalratec.annotation;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.tencent.pdfium.PDFAnnotation;

/**
 * Arrow in view coordinates. points[0] is the tail and points[1] the tip. points[2] and points[3]
 * are the ends of the two head wings, recomputed on every draw.
 */
public final class ArrowAnnotation extends BaseAnnotation {
    private Path arrowPath;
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
        // Slots start null and are filled by onTouchDown or loadFrom, which must run before
        // drawing or prepareAnnotation.
        this.points = new PointF[4];
        this.arrowPath = new Path();
    }

    @Override
    protected final void drawBounds(Canvas canvas, RectF rectF) {
        canvas.drawRect(rectF, this.paint2);
    }

    @Override
    protected final void drawContent(Canvas canvas) {
        double sqrt;
        double length = (double) Math.abs(this.points[1].x - this.points[0].x);
        double length2 = (double) Math.abs(this.points[1].y - this.points[0].y);
        // Shaft length. At exactly 50 both branches give 40, so head size grows without a jump,
        // e.g. a 30 px shaft gets a 24 px head.
        length = Math.sqrt((length * length) + (length2 * length2));
        // Arrow head length: 4/5 of the line, capped at 40 for long lines
        if (length > 50.0d) {
            sqrt = 40.0d;
        } else {
            sqrt = (length * 4.0d) / 5.0d;
        }
        this.arrowPath.reset();
        float f = this.points[1].x;
        float f2 = this.points[1].y;
        float f3 = this.points[0].x;
        float f4 = this.points[0].y;
        float f5 = this.points[1].y;
        float f6 = f3 - f;
        float f7 = -1.0f;
        float f8 = f4 - f2;
        float f9 = f5 - f2;
        // Angle of the line measured against the horizontal, in degrees
        length2 = Math.sqrt((double) ((Math.abs(f6 * f6) + Math.abs(f8 * f8)) * (Math.abs(f7 * f7) + Math.abs(f9 * f9))));
        double dot = (double) ((f6 * f7) + (f8 * f9));
        // A tip on the tail has no direction; it is taken as angle 0 rather than 0/0.
        double angle = length2 == 0.0d ? 0.0d : (Math.acos(dot / length2) * 180.0d) / 3.141592653589793d;
        // acos only covers 0 to 180 degrees and cannot tell up from down, so the angle is mirrored
        // when the tip lies above the tail.
        if (this.points[1].y < this.points[0].y) {
            angle = 360.0d - angle;
        }
        // The two head wings sit 30 degrees to either side of the line
        double radians = ((angle + 30.0d) * 3.141592653589793d) / 180.0d;
        // Offsets are subtracted from the tip, so both wings point back toward the tail. Example:
        // tail (10,100), tip (110,100) gives head 40 and angle 0, so the wings end at (75.4,80)
        // and (75.4,120).
        float f10 = (float) (Math.sin(radians) * sqrt);
        float f11 = (float) (Math.cos(radians) * sqrt);
        this.points[2] = new PointF(this.points[1].x - f11, this.points[1].y - f10);
        radians = ((angle - 30.0d) * 3.141592653589793d) / 180.0d;
        f10 = (float) (Math.sin(radians) * sqrt);
        f11 = (float) (Math.cos(radians) * sqrt);
        this.points[3] = new PointF(this.points[1].x - f11, this.points[1].y - f10);
        // Shaft first, then a separate subpath drawing the V from one wing through the tip to the
        // other.
        this.arrowPath.moveTo(this.points[0].x, this.points[0].y);
        this.arrowPath.lineTo(this.points[1].x, this.points[1].y);
        this.arrowPath.moveTo(this.points[2].x, this.points[2].y);
        this.arrowPath.lineTo(this.points[1].x, this.points[1].y);
        this.arrowPath.lineTo(this.points[3].x, this.points[3].y);
        canvas.drawPath(this.arrowPath, this.paint);
    }

    @Override
    protected final void onTouchDown(float f, float f2) {
        // All four slots get the press point so bounds and drawing never meet a null before the
        // first move.
        this.points[0] = new PointF(f, f2);
        this.points[1] = new PointF(f, f2);
        this.points[2] = new PointF(f, f2);
        this.points[3] = new PointF(f, f2);
    }

    @Override
    protected final void onTouchMove(float f, float f2) {
        this.points[1] = new PointF(f, f2);
    }

    @Override
    protected final void onTouchUp(float f, float f2) {
        this.points[1] = new PointF(f, f2);
        // Parameters are reused here: f2/f3 hold min/max x and f/f4 hold min/max y over all four
        // points.
        f2 = this.points[0].x;
        f = this.points[0].y;
        float f3 = this.points[0].x;
        float f4 = this.points[0].y;
        for (int i = 1; i < 4; i++) {
            if (this.points[i].x < f2) {
                f2 = this.points[i].x;
            }
            if (this.points[i].x > f3) {
                f3 = this.points[i].x;
            }
            if (this.points[i].y < f) {
                f = this.points[i].y;
            }
            if (this.points[i].y > f4) {
                f4 = this.points[i].y;
            }
        }
        // Half the stroke width is added on every side so the whole drawn line, not just its
        // centre, lies inside the bounds.
        setBounds(new RectF(f2 - (this.strokeWidth / 2.0f), f - (this.strokeWidth / 2.0f), f3 + (this.strokeWidth / 2.0f), f4 + (this.strokeWidth / 2.0f)));
    }

    @Override
    public final void endMove(float f, float f2) {
        // Points must be shifted before super.endMove, which clears moveOffset.
        if (this.moveOffset != null) {
            for (PointF pointF : this.points) {
                pointF.x += this.moveOffset.x;
                pointF.y += this.moveOffset.y;
            }
        }
        super.endMove(f, f2);
    }

    @Override
    public final void loadFrom(PDFAnnotation pDFAnnotation) {
        super.loadFrom(pDFAnnotation);
        float[] arrowPoints = pDFAnnotation.getArrowPoints();
        // Eight floats are read as four x,y page pairs in the order tail, tip, wing, wing. Any
        // other length leaves the points unchanged.
        if (arrowPoints != null && arrowPoints.length == 8) {
            this.points[0] = this.axisConverter.pagePointToView(this.pageNumber, arrowPoints[0], arrowPoints[1]);
            this.points[1] = this.axisConverter.pagePointToView(this.pageNumber, arrowPoints[2], arrowPoints[3]);
            this.points[2] = this.axisConverter.pagePointToView(this.pageNumber, arrowPoints[4], arrowPoints[5]);
            this.points[3] = this.axisConverter.pagePointToView(this.pageNumber, arrowPoints[6], arrowPoints[7]);
        }
    }

    @Override
    public final void prepareAnnotation() {
        if (this.points != null) {
            if (this.points.length == 4) {
                PointF viewPointToPage = this.axisConverter.viewPointToPage(this.points[0].x, this.points[0].y, this.pageNumber);
                PointF viewPointToPage2 = this.axisConverter.viewPointToPage(this.points[1].x, this.points[1].y, this.pageNumber);
                PointF viewPointToPage3 = this.axisConverter.viewPointToPage(this.points[2].x, this.points[2].y, this.pageNumber);
                PointF viewPointToPage4 = this.axisConverter.viewPointToPage(this.points[3].x, this.points[3].y, this.pageNumber);
                // Written in the same order loadFrom reads, so a save and load round trip keeps
                // each point in its slot.
                this.annotation.setArrowPoints(new float[]{viewPointToPage.x, viewPointToPage.y, viewPointToPage2.x, viewPointToPage2.y, viewPointToPage3.x, viewPointToPage3.y, viewPointToPage4.x, viewPointToPage4.y});
            }
        }
    }
}
