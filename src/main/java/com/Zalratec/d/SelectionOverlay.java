/*
 * Keeps an on-screen selection box around one item, draws it with delete, scale and rotate icons,
 * and turns drag gestures into changes of that box. The box in rect is in view coordinates, while
 * the SelectionState in info holds the same item in page coordinates, converted through the
 * PDFScrollView given to setAxisConverter. A move or resize is a begin, update, end sequence.
 * Begin stores the touch start, update keeps only a pending offset that draw shows, and end
 * applies it to rect, writes the result into info through applyInfo and clears the pending state.
 */
package com.Zalratec.d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.Zalratec.PDFScrollView;

public final class SelectionOverlay {

    /**
     * Selection box in view coordinates; while it is null, nothing is drawn and containsPoint and
     * the icon hit tests return false.
     */
    private RectF rect = null;
    private PDFScrollView axisConverter;
    private boolean resizing = false;

    private Bitmap delIcon = null;
    private Bitmap scaleIcon = null;
    private Bitmap rotateIcon = null;
    private SelectionState info = null;
    /**
     * Gray 2-pixel dashed outline, 6 pixels on and 6 off; the icon bitmaps are drawn with this
     * paint as well.
     */
    private Paint borderPaint;
    private Paint fillPaint;

    public SelectionOverlay() {
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xff666666);
        borderPaint.setStrokeWidth(2);
        borderPaint.setPathEffect(new DashPathEffect(new float[]{6, 6}, 0));

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        // Alpha 51 of 255 is about 20 percent, so the blue fill tints the area without hiding the
        // page under it.
        fillPaint.setColor(0xff136ce9);
        fillPaint.setAlpha(51);
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
    }

    public void setRect(RectF rect) {
        this.rect = rect;
    }

    public void setAxisConverter(PDFScrollView cvter) {
        axisConverter = cvter;
    }

    /**
     * Vertical move limits in the same coordinates as rect; both stay 0 until setLimits is called.
     */
    private float minY;
    private float maxY;

    public void setLimits(float minY, float maxY) {
        this.minY = minY;
        this.maxY = maxY;
    }

    public void setDelIcon(Bitmap icon) {
        delIcon = icon;
    }

    public void setScaleIcon(Bitmap icon) {
        scaleIcon = icon;
    }

    public void setRotateIcon(Bitmap icon) {
        rotateIcon = icon;
    }

    public void setInfo(SelectionState info) {
        this.info = info;
    }

    public SelectionState getInfo() {
        return info;
    }

    public void setResizing(boolean resizing) {
        this.resizing = resizing;
    }

    public boolean isResizing() {
        return resizing;
    }

    // Resizing
    private PointF resizeStart;
    private PointF resizeOffset;

    public void beginResize(float x, float y) {
        if (resizeStart == null) {
            resizeStart = new PointF();
        }
        resizeStart.x = x;
        resizeStart.y = y;
    }

    public void updateResize(float x, float y) {
        // An ignored point leaves the last offset as it is, so draw keeps showing the previous
        // pending size.
        if (y <= rect.top || x <= rect.left) {         //禁止把矩形拖上去，基本上是往左也禁
            return;
        }

        if (resizeStart == null) {
            return;
        }

        if (resizeOffset == null) {
            resizeOffset = new PointF();
        }
        resizeOffset.x = x - resizeStart.x;

        if (rect != null) {
            //限制在等比例
            resizeOffset.y = y - resizeStart.y;
            // Aspect lock: dx and dy are the drag as fractions of width and height, and the larger
            // one is cut down to the smaller. Example: a 100x50 box dragged by (30, 5) gives dx
            // 0.3 and dy 0.1, so x becomes 0.1*100 = 10 and the offset (10, 5) keeps the 2:1
            // shape.
            float dx = resizeOffset.x / (rect.right - rect.left);
            float dy = resizeOffset.y / (rect.bottom - rect.top);
            if (dx > dy) {
                resizeOffset.x = dy * (rect.right - rect.left);
            } else {
                resizeOffset.y = dx * (rect.bottom - rect.top);
            }
        } else {
            resizeOffset.y = y - resizeStart.y;
        }
    }

    public void endResize() {
        if (resizeOffset != null) {
            // extendRect grows only the right and bottom edges, so the top-left corner stays where
            // it was.
            rect = extendRect(rect, resizeOffset);
        }
        // applyInfo runs even when no update came, so info.bounds is recomputed from rect either
        // way.
        applyInfo();

        // Clearing the offsets makes draw show rect alone again.
        resizeStart = null;
        resizeOffset = null;
    }

    // Moving
    private PointF moveStart;
    private PointF moveOffset;

    public void beginMove(float x, float y) {
        if (moveStart == null) {
            moveStart = new PointF();
        }
        moveStart.x = x;
        moveStart.y = y;
    }

    public void updateMove(float x, float y) {
        if (moveStart == null) {
            return;
        }

        if (moveOffset == null) {
            moveOffset = new PointF();
        }

        // Moving down, the new top stays at most maxY - 20; moving up, the new bottom stays at
        // least minY + 20. Example: top 500, maxY 800 and a drag of 400 give min(400, 280) = 280,
        // so the top ends at 780. Horizontal motion is not limited.
        if (y >= moveStart.y) {
            moveOffset.y = Math.min(y - moveStart.y, maxY - rect.top - 20);
        } else {
            moveOffset.y = Math.max(y - moveStart.y, minY - rect.bottom + 20);
        }

        moveOffset.x = x - moveStart.x;
    }

    /**
     * The whole box is shifted by the move offset, because offsetRect moves all four edges.
     */
    public void endMove() {
        if (moveOffset != null) {
            rect = offsetRect(rect, moveOffset);
        }
        applyInfo();

        moveStart = null;
        moveOffset = null;
    }

    private void applyInfo() {
        if (info == null || rect == null) {
            return;
        }

        // Needs axisConverter and info.bounds to be set; pageIndex selects the page for the
        // conversion.
        PointF leftTop = axisConverter.viewPointToPage(rect.left, rect.top, info.pageIndex);
        PointF rightBottom = axisConverter.viewPointToPage(rect.right, rect.bottom, info.pageIndex);
        RectF bounds = new RectF(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);

        // A height change under 2 page units counts as a move, and the offsets record how far the
        // top-left corner shifted from the previous bounds. Otherwise it is a resize and scaleX is
        // the width ratio, so a width going from 200 to 300 gives 1.5. Each call measures against
        // the last bounds and overwrites these values.
        if (Math.abs(info.bounds.height() - bounds.height()) < 2) {
            info.offsetX = bounds.left - info.bounds.left;
            info.offsetY = bounds.top - info.bounds.top;
        } else {
            info.scaleX = bounds.width() / info.bounds.width();
        }
        info.bounds = bounds;
    }

    public void draw(Canvas canvas, boolean fill) {
        if (rect == null || info == null) {
            return;
        }
        // The box is drawn from a copy so the pending offset shows without changing rect. A move
        // offset wins over a resize offset.
        RectF d = new RectF(rect);
        if (moveOffset != null) {
            d = offsetRect(d, moveOffset);
        } else if (resizeOffset != null) {
            d = extendRect(d, resizeOffset);
        }

        canvas.drawRect(d, borderPaint);

        int width, height;
        // Each icon is centered on a corner: delete top-left, scale bottom-right, rotate
        // top-right. width / 2 is integer division, so a 41-pixel icon shifts by 20.
        if (delIcon != null) {
            width = delIcon.getWidth();
            height = delIcon.getHeight();
            canvas.drawBitmap(delIcon, d.left - width / 2, d.top - height / 2, borderPaint);
        }

        if (scaleIcon != null) {
            width = scaleIcon.getWidth();
            height = scaleIcon.getHeight();
            canvas.drawBitmap(scaleIcon, d.right - width / 2, d.bottom - height / 2, borderPaint);
        }

        if (rotateIcon != null && info.rotatable) {
            width = rotateIcon.getWidth();
            height = rotateIcon.getHeight();
            canvas.drawBitmap(rotateIcon, d.right - width / 2, d.top - height / 2, borderPaint);
        }

        // The fill is drawn last, so the translucent tint also covers the icons.
        if (fill) {
            canvas.drawRect(d, fillPaint);
        }
    }

    /**
     * Returns a new RectF and leaves the input unchanged.
     */
    private static RectF offsetRect(RectF rect, PointF offset) {
        RectF ret = new RectF();
        ret.left = rect.left + offset.x;
        ret.top = rect.top + offset.y;
        ret.right = rect.right + offset.x;
        ret.bottom = rect.bottom + offset.y;
        return ret;
    }

    private static RectF extendRect(RectF rect, PointF offset) {
        if (rect == null) {
            return null;
        }
        if (offset == null) {
            return rect;
        }

        // Works on a copy. If the offset pulls right past left or bottom above top, the edges are
        // swapped so the result stays ordered: left 100, right 150 and x offset -80 give right 70,
        // then left 70 and right 100.
        RectF ret = new RectF(rect);
        ret.right += offset.x;
        ret.bottom += offset.y;

        if (ret.left > ret.right) {
            float left = ret.left;
            ret.left = ret.right;
            ret.right = left;
        }

        if (ret.top > ret.bottom) {
            float top = ret.top;
            ret.top = ret.bottom;
            ret.bottom = top;
        }

        return ret;
    }

    public boolean containsPoint(float x, float y) {
        if (rect == null) {
            return false;
        }
        // Strict comparisons, so a point exactly on an edge counts as outside.
        return x > rect.left && x < rect.right && y > rect.top && y < rect.bottom;
    }

    public boolean hitDelIcon(float x, float y) {
        if (rect != null && delIcon != null) {
            int width = delIcon.getWidth();
            int height = delIcon.getHeight();
            RectF r = new RectF();
            // The hit area is twice the icon size, centered on the corner: a 40x40 icon at (100,
            // 100) accepts 60 to 140 on both axes. It is measured from rect, not from any pending
            // offset.
            r.left = rect.left - width;
            r.top = rect.top - height;
            r.right = rect.left + width;
            r.bottom = rect.top + height;
            return r.contains(x, y);
        }
        return false;
    }

    public boolean hitScaleIcon(float x, float y) {
        if (rect != null && scaleIcon != null) {
            int width = scaleIcon.getWidth();
            int height = scaleIcon.getHeight();
            RectF r = new RectF();
            r.left = rect.right - width;
            r.top = rect.bottom - height;
            r.right = rect.right + width;
            r.bottom = rect.bottom + height;
            return r.contains(x, y);
        }
        return false;
    }

    public boolean hitRotateIcon(float x, float y) {
        // Like draw, only a rotatable item has the rotate icon.
        if (rect != null && rotateIcon != null && info.rotatable) {
            int width = rotateIcon.getWidth();
            int height = rotateIcon.getHeight();
            RectF r = new RectF();
            r.left = rect.right - width;
            r.top = rect.top - height;
            r.right = rect.right + width;
            r.bottom = rect.top + height;
            return r.contains(x, y);
        }
        return false;
    }

    //旋转
    public void rotate() {
        // angle is set to 90, not added to, and the stored original width and height are swapped.
        info.angle = 90;
        int temp = info.origWidth;
        info.origWidth = info.origHeight;
        info.origHeight = temp;

        Matrix matrix = new Matrix();
        // Rotating a rectangle 90 degrees about its center and keeping mapRect's bounding box
        // swaps width and height in place: 100x50 centered at (200, 200) becomes 50x100 with the
        // same center. The page-space bounds get the same change so they stay matched with rect.
        matrix.setRotate(90, rect.centerX(), rect.centerY());
        matrix.mapRect(rect);

        matrix = new Matrix();
        matrix.setRotate(90, info.bounds.centerX(), info.bounds.centerY());
        matrix.mapRect(info.bounds);
    }
}
