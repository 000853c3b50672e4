/*
 * Draws one end of a text-selection handle and tests touches against it. draw() sets the hit
 * rectangle from the current position and icon size, so hitTest() reflects only the last drawn
 * placement. A left-side handle extends left of its position and is drawn rotated 45 degrees; a
 * right-side one extends right and is rotated -45.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public final class SelectionHandle {
    private Bitmap mIcon = null;
    private Paint mPaint;
    public PointF mPos = null;
    private boolean mLeftSide = false;
    private int topOffset = 0;
    private int bottomOffset = 50;
    public float touchOffsetY;

    public PointF mTouchPoint = null;

    private RectF mRect;

    public SelectionHandle(boolean leftSide) {
        mPaint = new Paint();
        mPaint.setColor(0xFF888888);
        mRect = new RectF();
        mPos = new PointF();
        mTouchPoint = new PointF();
        mLeftSide = leftSide;
    }

    public final void setBitmap(Bitmap bitmap) {
        mIcon = bitmap;
    }

    public final void setPosition(float x, float y) {
        mPos.set(x, y);
    }

    public final void setTouchPoint(float x, float y) {
        mTouchPoint.set(x, y);
    }

    /**
     * True when (x, y) falls at or after the stored touch point in top-to-bottom, left-to-right
     * order; a lower y wins outright and equal y falls back to x.
     */
    public final boolean isAfter(float x, float y) {
        if (mTouchPoint.y < y)
            return true;
        else if (mTouchPoint.y == y && mTouchPoint.x <= x)
            return true;

        return false;
    }

    public final void draw(Canvas canvas) {
        if (mIcon == null) {
            // Without an icon, a 40 by 80 box centred horizontally below the position is drawn
            // instead and also serves for hit testing.
            mRect.set(mPos.x - 20, mPos.y, mPos.x + 20, mPos.y + 80);
            canvas.drawRect(mRect, mPaint);
            return;
        }

        final int w = mIcon.getWidth();
        if (mLeftSide) {
            mRect.set(mPos.x - w, mPos.y, mPos.x, mPos.y + mIcon.getHeight());
            canvas.save();
            canvas.translate(mPos.x - w / 2, mPos.y + mIcon.getHeight() / 2);
            canvas.rotate(45);
            canvas.drawBitmap(mIcon, -w / 2, -mIcon.getHeight() / 2, mPaint);
            canvas.restore();
        } else {
            mRect.set(mPos.x, mPos.y, mPos.x + w, mPos.y + mIcon.getHeight());
            canvas.save();
            canvas.translate(mPos.x + w / 2, mPos.y + mIcon.getHeight() / 2);
            canvas.rotate(-45);
            canvas.drawBitmap(mIcon, -w / 2, -mIcon.getHeight() / 2, mPaint);
            canvas.restore();
        }
    }

    public final boolean hitTest(int x, int y) {
        // Records how far below the rectangle top the touch landed, even when the touch misses the
        // rectangle.
        touchOffsetY = y - mRect.top;
        return mRect.contains(x, y);
    }

}
