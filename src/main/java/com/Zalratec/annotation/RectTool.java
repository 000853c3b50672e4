/*
 * Rectangle tool built from a drag: touch down records the start point, move and up record the end
 * point, and buildRect normalizes the pair into a rectangle with left <= right and top <= bottom.
 * Only touch up commits the rectangle as the annotation's bounds. endMove and endResize apply the
 * base class's pending offsets to mRect so the drawn shape follows moves and resizes. It is also
 * the base of the quad markup tools.
 */
package com.Zalratec.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.tencent.pdfium.PDFAnnotation;

public class RectTool extends BaseAnnotation {
    private PointF mStartPoint;
    private PointF mEndPoint;
    protected RectF mRect;

    @Override
    protected final void onTouchDown(float x, float y) {
        if (mStartPoint == null) {
            mStartPoint = new PointF();
        }
        mStartPoint.x = x;
        mStartPoint.y = y;
        // On the first gesture mEndPoint is still null, so this produces an empty RectF until the
        // first move.
        mRect = buildRect();
    }

    @Override
    protected final void onTouchMove(float x, float y) {
        // Keep y within the allowed range in the direction of the drag
        if (mStartPoint != null) {
            // A downward drag is capped at maxY and an upward drag is floored at minY, while x is
            // left unclamped. For example, with start y 100, maxY 500 and y 620, the result is
            // 500.
            if (y >= mStartPoint.y) {
                y = Math.min(y, maxY);
            } else {
                y = Math.max(y, minY);
            }
        }
        if (mEndPoint == null) {
            mEndPoint = new PointF();
        }
        mEndPoint.x = x;
        mEndPoint.y = y;
        mRect = buildRect();
    }

    @Override
    protected final void onTouchUp(float x, float y) {
        if (mStartPoint != null) {
            // The same clamp is applied on release so the committed bounds stay in range.
            if (y >= mStartPoint.y) {
                y = Math.min(y, maxY);
            } else {
                y = Math.max(y, minY);
            }
        }
        if (mEndPoint == null) {
            mEndPoint = new PointF();
        }
        mEndPoint.x = x;
        mEndPoint.y = y;
        mRect = buildRect();
        setBounds(mRect);
    }

    @Override
    public final void endMove(float x, float y) {
        // Applies the pending move offset to mRect before the base class finishes, so the
        // outline follows the new position.
        if (isSelected() && moveOffset != null && mRect != null) {
            mRect = translateRect(mRect, moveOffset);
        }
        super.endMove(x, y);
    }

    @Override
    public final void endResize(float x, float y) {
        if (isResizing() && resizeOffset != null) {
            mRect = extendRect(mRect, resizeOffset);
        }
        super.endResize(x, y);
    }

    private RectF buildRect() {
        RectF rect = new RectF();
        if (mStartPoint != null && mEndPoint != null) {
            // Start (50,80) and end (20,120) give left 20, right 50, top 80, bottom 120.
            if (mStartPoint.x > mEndPoint.x) {
                rect.left = mEndPoint.x;
                rect.right = mStartPoint.x;
            } else {
                rect.left = mStartPoint.x;
                rect.right = mEndPoint.x;
            }
            if (mStartPoint.y > mEndPoint.y) {
                rect.top = mEndPoint.y;
                rect.bottom = mStartPoint.y;
            } else {
                rect.top = mStartPoint.y;
                rect.bottom = mEndPoint.y;
            }
        }
        return rect;
    }

    @Override
    protected void drawBounds(Canvas canvas, RectF rect) {
        canvas.drawRect(rect, framePaint);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (mRect != null) {
            canvas.drawRect(mRect.left, mRect.top, mRect.right, mRect.bottom, paint);
        }
    }

    @Override
    public void loadFrom(PDFAnnotation annotation) {
        super.loadFrom(annotation);
        // mRect and bounds refer to the same RectF object, so changes made in place to one show in
        // the other.
        mRect = bounds;
    }

    @Override
    public int getReaderType() {
        return 0;
    }

    @Override
    public int getSubtype() {
        return PDFAnnotation.TYPE_SQUARE;
    }

    @Override
    public boolean isResizable() {
        return true;
    }
}
