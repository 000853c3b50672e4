/*
 * Gives movable annotation shapes shared selection, move and resize handling, and writes the
 * result to a PDF annotation. When selected, draw shows only a dashed frame at the display bounds,
 * with optional delete and scale icons on the top-left and bottom-right corners. Otherwise
 * subclasses draw their content. A gesture runs begin, update and end: begin records the start
 * point, update stores a clamped offset that getDisplayBounds previews, and end folds the offset
 * into bounds. applyProperties has subclasses write their own data through prepareAnnotation, then
 * sets rect, color and border in page coordinates.
 */
package com.Zalratec.annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.tencent.pdfium.PDFAnnotation;

/**
 * Shared behaviour for movable shapes. bounds is in view coordinates and includes half the stroke
 * width on each side. Resize and move offsets stay pending until endResize or endMove applies
 * them.
 */
public abstract class BaseAnnotation extends AnnotationTool {
    protected RectF bounds = null;
    /**
     * Restyled on every selected draw before drawBounds runs. It is also the paint passed when the
     * icons are drawn.
     */
    protected Paint framePaint = new Paint();
    protected PointF resizeOffset;
    protected PointF resizeStart;
    protected PointF moveOffset;
    protected PointF moveStart;
    /**
     * These vertical limits are in view coordinates. updateMove and updateResize clamp their y
     * offsets so the moved edge stays within minY and maxY.
     */
    protected float minY;
    protected float maxY;
    private boolean selected = false;
    private Bitmap delIcon = null;
    private Bitmap scaleIcon = null;

    private boolean resizing = false;

    public final void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    public final RectF getBounds() {
        return this.bounds;
    }

    public final void setBorderLimits(float minY, float maxY) {
        this.minY = minY;
        this.maxY = maxY;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final void setDelIcon(Bitmap bitmap) {
        this.delIcon = bitmap;
    }

    public final void setScaleIcon(Bitmap bitmap) {
        this.scaleIcon = bitmap;
    }

    /**
     * The comparisons are strict, so a point exactly on an edge is outside. Null bounds always
     * give false.
     */
    public boolean containsPoint(float x, float y) {
        return this.bounds != null && x > this.bounds.left && x < this.bounds.right && y > this.bounds.top && y < this.bounds.bottom;
    }

    @Override
    public final PointF getOrigin() {
        PointF origin = new PointF();
        if (this.bounds != null) {
            origin.x = (this.bounds.left + this.bounds.right) / 2.0f;
            origin.y = (this.bounds.top + this.bounds.bottom) / 2.0f;
        }
        return origin;
    }

    protected abstract void drawBounds(Canvas canvas, RectF rect);

    protected abstract void drawContent(Canvas canvas);

    @Override
    protected final void draw(Canvas canvas) {
        // A selected shape draws only its frame and icons. Its content is drawn only when it is
        // not selected.
        if (this.selected) {
            int width;
            int height;
            if (this.bounds != null) {
                RectF displayBounds = getDisplayBounds();
                this.framePaint.setStyle(Paint.Style.STROKE);
                this.framePaint.setColor(-10066330);
                this.framePaint.setStrokeWidth(2.0f);
                this.framePaint.setPathEffect(new DashPathEffect(new float[]{6.0f, 6.0f}, 0.0f));
                drawBounds(canvas, displayBounds);
                if (this.delIcon != null) {
                    width = this.delIcon.getWidth();
                    height = this.delIcon.getHeight();
                    // Icons are centred on the corner using integer halves. A 25-wide icon is
                    // shifted left by 12, not 12.5.
                    canvas.drawBitmap(this.delIcon, displayBounds.left - ((float) (width / 2)), displayBounds.top - ((float) (height / 2)), this.framePaint);
                }
                if (this.scaleIcon != null) {
                    width = this.scaleIcon.getWidth();
                    height = this.scaleIcon.getHeight();
                    canvas.drawBitmap(this.scaleIcon, displayBounds.right - ((float) (width / 2)), displayBounds.bottom - ((float) (height / 2)), this.framePaint);
                }
            }
        } else {
            drawContent(canvas);
        }
    }

    protected static RectF translateRect(RectF rect, PointF offset) {
        RectF moved = new RectF();
        moved.left = rect.left + offset.x;
        moved.top = rect.top + offset.y;
        moved.right = rect.right + offset.x;
        moved.bottom = rect.bottom + offset.y;
        return moved;
    }

    public RectF getDisplayBounds() {
        // Returns a new rect, so bounds itself changes only when endMove or endResize runs.
        // Non-null bounds are required.
        RectF rect = new RectF(this.bounds);
        // A pending move offset takes precedence and moves the whole rect; a resize offset moves
        // only the right and bottom edges.
        if (this.moveOffset != null) {
            return translateRect(rect, this.moveOffset);
        }
        return this.resizeOffset != null ? extendRect(rect, this.resizeOffset) : rect;
    }

    @Override
    public final void setStrokeWidth(float width) {
        // The rect is shrunk by half the old width before super runs. inflateRect then reads
        // strokeWidth afterwards. For example, bounds 0 to 100 with stroke 4 give an inner rect of
        // 2 to 98, which a stroke of 10 inflates to -3 to 103. Non-null bounds are required.
        RectF rect = this.bounds;
        RectF inner = new RectF();
        inner.left = rect.left + (this.strokeWidth / 2.0f);
        inner.top = rect.top + (this.strokeWidth / 2.0f);
        inner.right = rect.right - (this.strokeWidth / 2.0f);
        inner.bottom = rect.bottom - (this.strokeWidth / 2.0f);
        super.setStrokeWidth(width);
        this.bounds = inflateRect(inner);
    }

    protected final RectF inflateRect(RectF rect) {
        RectF inflated = new RectF();
        inflated.left = rect.left - (this.strokeWidth / 2.0f);
        inflated.top = rect.top - (this.strokeWidth / 2.0f);
        inflated.right = rect.right + (this.strokeWidth / 2.0f);
        inflated.bottom = rect.bottom + (this.strokeWidth / 2.0f);
        return inflated;
    }

    /**
     * The hit area reaches one full icon width and height on each side of the top-left corner,
     * twice the icon size. It uses the stored bounds rather than the display bounds. For example,
     * a 20 by 20 icon at corner (50,50) is hit from 30 to 70 on both axes.
     */
    protected final boolean hitDelete(float x, float y) {
        if (this.selected && this.bounds != null) {
            if (this.delIcon != null) {
                int width = this.delIcon.getWidth();
                int height = this.delIcon.getHeight();
                RectF hitArea = new RectF();
                hitArea.left = this.bounds.left - width;
                hitArea.top = this.bounds.top - height;
                hitArea.right = this.bounds.left + width;
                hitArea.bottom = this.bounds.top + height;
                return hitArea.contains(x, y);
            }
        }
        return false;
    }

    /**
     * Same rule as hitDelete, centred on the bottom-right corner of the stored bounds.
     */
    protected final boolean hitScale(float x, float y) {
        if (this.selected && this.bounds != null) {
            if (this.scaleIcon != null) {
                int width = this.scaleIcon.getWidth();
                int height = this.scaleIcon.getHeight();
                RectF hitArea = new RectF();
                hitArea.left = this.bounds.right - width;
                hitArea.top = this.bounds.bottom - height;
                hitArea.right = this.bounds.right + width;
                hitArea.bottom = this.bounds.bottom + height;
                return hitArea.contains(x, y);
            }
        }
        return false;
    }

    public final void setResizing(boolean resizing) {
        this.resizing = resizing;
    }

    public final boolean isResizing() {
        return this.resizing;
    }

    public final void beginResize(float x, float y) {
        if (this.resizeStart == null) {
            this.resizeStart = new PointF();
        }
        this.resizeStart.x = x;
        this.resizeStart.y = y;
    }

    /**
     * Does nothing until beginResize has set a start point. x is never clamped. y is clamped so
     * the bottom edge plus the offset stays between minY and maxY. For example, with bottom 500
     * and maxY 520, a drag from y 100 to 150 gives an offset of 20 rather than 50.
     */
    public void updateResize(float x, float y) {
        if (this.resizeStart != null) {
            if (this.resizeOffset == null) {
                this.resizeOffset = new PointF();
            }
            this.resizeOffset.x = x - this.resizeStart.x;
            if (this.bounds != null) {
                if (y >= this.resizeStart.y) {
                    this.resizeOffset.y = Math.min(y - this.resizeStart.y, this.maxY - this.bounds.bottom);
                } else {
                    this.resizeOffset.y = Math.max(y - this.resizeStart.y, this.minY - this.bounds.bottom);
                }
            } else {
                this.resizeOffset.y = y - this.resizeStart.y;
            }
        }
    }

    public void endResize(float x, float y) {
        // The offset is applied only while selected. Start and offset are cleared either way, so a
        // gesture on an unselected shape is discarded.
        if (this.selected) {
            if (this.resizeOffset != null) {
                this.bounds = extendRect(this.bounds, this.resizeOffset);
            }
        }
        this.resizeStart = null;
        this.resizeOffset = null;
    }

    public void beginMove(float x, float y) {
        if (this.moveStart == null) {
            this.moveStart = new PointF();
        }
        this.moveStart.x = x;
        this.moveStart.y = y;
    }

    /**
     * Moving down caps the bottom edge at maxY, and moving up caps the top edge at minY. For
     * example, with top 30 and minY 0, dragging up by 50 yields an offset of -30.
     */
    public void updateMove(float x, float y) {
        if (this.moveStart != null) {
            if (this.moveOffset == null) {
                this.moveOffset = new PointF();
            }
            this.moveOffset.x = x - this.moveStart.x;
            if (this.bounds != null) {
                if (y >= this.moveStart.y) {
                    this.moveOffset.y = Math.min(y - this.moveStart.y, this.maxY - this.bounds.bottom);
                } else {
                    this.moveOffset.y = Math.max(y - this.moveStart.y, this.minY - this.bounds.top);
                }
            } else {
                this.moveOffset.y = y - this.moveStart.y;
            }
        }
    }

    public void endMove(float x, float y) {
        // Subclasses that keep their own points must shift them before calling this, because the
        // offset is cleared here.
        if (this.selected) {
            if (this.moveOffset != null) {
                if (this.bounds != null) {
                    this.bounds = translateRect(this.bounds, this.moveOffset);
                }
            }
        }
        this.moveStart = null;
        this.moveOffset = null;
    }

    /**
     * Only the right and bottom edges move. If they pass the left or top edge, the edges are
     * swapped so the rect stays ordered. For example, left 10 and right 50 with an x offset of -60
     * give right -10, which becomes left -10 and right 10. A null offset returns the same
     * instance, not a copy.
     */
    public static RectF extendRect(RectF rect, PointF offset) {
        if (rect == null) {
            return null;
        }
        if (offset == null) {
            return rect;
        }
        RectF extended = new RectF(rect);
        extended.right += offset.x;
        extended.bottom += offset.y;
        if (extended.left > extended.right) {
            float swap = extended.left;
            extended.left = extended.right;
            extended.right = swap;
        }
        if (extended.top > extended.bottom) {
            float swap = extended.top;
            extended.top = extended.bottom;
            extended.bottom = swap;
        }
        return extended;
    }

    /**
     * The page border width is scaled to view units by the scale of the page under the bounds
     * centre. That centre is (0,0) when bounds are null. For example, border 2 at scale 1.5 gives
     * strokeWidth 3.
     */
    public void loadFrom(PDFAnnotation annotation) {
        this.colorComponents = annotation.getColor();
        int pageAtY = this.axisConverter.getPageAtY(getOrigin().y);
        float pageScale = this.axisConverter.getPageScale(pageAtY);
        this.strokeWidth = annotation.getBorder() * pageScale;
    }

    @Override
    public final void applyProperties() {
        // prepareAnnotation runs even when bounds are null. The rect, color, border and appearance
        // steps below are skipped in that case.
        prepareAnnotation();
        if (this.bounds != null) {
            PointF topLeft = this.axisConverter.viewPointToPage(this.bounds.left, this.bounds.top, this.pageNumber);
            PointF bottomRight = this.axisConverter.viewPointToPage(this.bounds.right, this.bounds.bottom, this.pageNumber);
            this.annotation.setRect(new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y));
            if (this.colorComponents != null) {
                this.annotation.setColor(this.colorComponents);
            }
            if (this.strokeWidth != -1.0f) {
                // Divides by the same page scale that loadFrom multiplies by, turning view units
                // back into page units. A stroke width of -1 is not written.
                this.annotation.setBorder(this.strokeWidth / this.axisConverter.getPageScale(this.axisConverter.getPageAtY(getOrigin().y)));
            }
            this.annotation.updateGenerateAp();
        }
    }

    public final int getTopOffset(int reference) {
        // Edge relative to reference, including any pending move shift, rounded up; e.g. top 10.2
        // with reference 0 gives 11. Requires non-null bounds.
        float edge = this.bounds.top - reference;
        if (this.moveOffset != null) {
            edge += this.moveOffset.y;
        }
        return (int) Math.ceil(edge);
    }

    /**
     * Same rule as getTopOffset, applied to the bottom edge. Non-null bounds are required.
     */
    public final int getBottomOffset(int reference) {
        float edge = this.bounds.bottom - reference;
        if (this.moveOffset != null) {
            edge += this.moveOffset.y;
        }
        return (int) Math.ceil(edge);
    }

    /**
     * Moves the rect up by dy without changing its size. Requires non-null bounds.
     */
    public final void shiftUp(int dy) {
        RectF shifted = new RectF();
        shifted.left = this.bounds.left;
        shifted.right = this.bounds.right;
        // A negative dy moves the rect down instead.
        shifted.top = this.bounds.top - dy;
        shifted.bottom = this.bounds.bottom - dy;
        this.bounds = shifted;
    }

    /**
     * Does nothing here. Subclasses override it to write their own geometry before applyProperties
     * sets rect, color and border.
     */
    public void prepareAnnotation() {
    }
}
