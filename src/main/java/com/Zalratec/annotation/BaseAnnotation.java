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
    protected Paint paint2 = new Paint();
    protected PointF resizeOffset;
    protected PointF resizeStart;
    protected PointF moveOffset;
    protected PointF moveStart;
    protected float minY;
    protected float maxY;
    private boolean selected = false;
    private Bitmap delIcon = null;
    private Bitmap scaleIcon = null;

    private boolean resizing = false;

    public final void setBounds(RectF rectF) {
        this.bounds = rectF;
    }

    public final RectF getBounds() {
        return this.bounds;
    }

    public final void setBorderLimits(float f, float f2) {
        this.minY = f;
        this.maxY = f2;
    }

    public final void setSelected(boolean z) {
        this.selected = z;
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

    public boolean containsPoint(float f, float f2) {
        // Strict comparisons, so a point exactly on an edge is outside. Null bounds never contain
        // a point.
        return this.bounds != null && f > this.bounds.left && f < this.bounds.right && f2 > this.bounds.top && f2 < this.bounds.bottom;
    }

    @Override
    public final PointF getOrigin() {
        // With null bounds this returns (0,0).
        PointF pointF = new PointF();
        if (this.bounds != null) {
            pointF.x = (this.bounds.left + this.bounds.right) / 2.0f;
            pointF.y = (this.bounds.top + this.bounds.bottom) / 2.0f;
        }
        return pointF;
    }

    protected abstract void drawBounds(Canvas canvas, RectF rectF);

    protected abstract void drawContent(Canvas canvas);

    @Override
    protected final void draw(Canvas canvas) {
        // A selected annotation shows only its dashed frame and icons; its content is drawn only
        // when not selected.
        if (this.selected) {
            int width;
            int height;
            if (this.bounds != null) {
                RectF displayBounds = getDisplayBounds();
                this.paint2.setStyle(Paint.Style.STROKE);
                this.paint2.setColor(-10066330);
                this.paint2.setStrokeWidth(2.0f);
                this.paint2.setPathEffect(new DashPathEffect(new float[]{6.0f, 6.0f}, 0.0f));
                drawBounds(canvas, displayBounds);
                if (this.delIcon != null) {
                    width = this.delIcon.getWidth();
                    height = this.delIcon.getHeight();
                    // Icons are centred on the top-left (delete) and bottom-right (scale) corners
                    // of the displayed bounds.
                    canvas.drawBitmap(this.delIcon, displayBounds.left - ((float) (width / 2)), displayBounds.top - ((float) (height / 2)), this.paint2);
                }
                if (this.scaleIcon != null) {
                    width = this.scaleIcon.getWidth();
                    height = this.scaleIcon.getHeight();
                    canvas.drawBitmap(this.scaleIcon, displayBounds.right - ((float) (width / 2)), displayBounds.bottom - ((float) (height / 2)), this.paint2);
                }
            }
        } else {
            drawContent(canvas);
        }
    }

    /**
     * Shifts all four edges, so the size never changes.
     */
    protected static RectF translateRect(RectF rectF, PointF pointF) {
        RectF rectF2 = new RectF();
        rectF2.left = rectF.left + pointF.x;
        rectF2.top = rectF.top + pointF.y;
        rectF2.right = rectF.right + pointF.x;
        rectF2.bottom = rectF.bottom + pointF.y;
        return rectF2;
    }

    public RectF getDisplayBounds() {
        RectF rectF = new RectF(this.bounds);
        // A pending move offset takes precedence and moves the whole rect; a resize offset moves
        // only the right and bottom edges.
        if (this.moveOffset != null) {
            return translateRect(rectF, this.moveOffset);
        }
        return this.resizeOffset != null ? extendRect(rectF, this.resizeOffset) : rectF;
    }

    @Override
    public final void setStrokeWidth(float f) {
        // Removes the old half-width margin before the width changes, then adds the new one.
        // Example: bounds (0,0,100,100), width 4 to 10 gives (-3,-3,103,103). Requires non-null
        // bounds.
        RectF rectF = this.bounds;
        RectF rectF2 = new RectF();
        rectF2.left = rectF.left + (this.strokeWidth / 2.0f);
        rectF2.top = rectF.top + (this.strokeWidth / 2.0f);
        rectF2.right = rectF.right - (this.strokeWidth / 2.0f);
        rectF2.bottom = rectF.bottom - (this.strokeWidth / 2.0f);
        super.setStrokeWidth(f);
        this.bounds = inflateRect(rectF2);
    }

    protected final RectF inflateRect(RectF rectF) {
        RectF rectF2 = new RectF();
        rectF2.left = rectF.left - (this.strokeWidth / 2.0f);
        rectF2.top = rectF.top - (this.strokeWidth / 2.0f);
        rectF2.right = rectF.right + (this.strokeWidth / 2.0f);
        rectF2.bottom = rectF.bottom + (this.strokeWidth / 2.0f);
        return rectF2;
    }

    /**
     * Hit area is twice the icon size, centred on the top-left corner of the stored bounds.
     * Pending offsets are ignored.
     */
    protected final boolean hitDelete(float f, float f2) {
        if (this.selected && this.bounds != null) {
            if (this.delIcon != null) {
                int width = this.delIcon.getWidth();
                int height = this.delIcon.getHeight();
                RectF rectF = new RectF();
                rectF.left = this.bounds.left - ((float) width);
                rectF.top = this.bounds.top - ((float) height);
                rectF.right = this.bounds.left + ((float) width);
                rectF.bottom = this.bounds.top + ((float) height);
                return rectF.contains(f, f2);
            }
        }
        return false;
    }

    protected final boolean hitScale(float f, float f2) {
        if (this.selected && this.bounds != null) {
            if (this.scaleIcon != null) {
                int width = this.scaleIcon.getWidth();
                int height = this.scaleIcon.getHeight();
                RectF rectF = new RectF();
                rectF.left = this.bounds.right - ((float) width);
                rectF.top = this.bounds.bottom - ((float) height);
                rectF.right = this.bounds.right + ((float) width);
                rectF.bottom = this.bounds.bottom + ((float) height);
                return rectF.contains(f, f2);
            }
        }
        return false;
    }

    public final void setResizing(boolean z) {
        this.resizing = z;
    }

    public final boolean isResizing() {
        return this.resizing;
    }

    public final void beginResize(float f, float f2) {
        if (this.resizeStart == null) {
            this.resizeStart = new PointF();
        }
        this.resizeStart.x = f;
        this.resizeStart.y = f2;
    }

    public void updateResize(float f, float f2) {
        if (this.resizeStart != null) {
            if (this.resizeOffset == null) {
                this.resizeOffset = new PointF();
            }
            this.resizeOffset.x = f - this.resizeStart.x;
            // Downward movement is capped so the bottom edge cannot pass maxY. x is never limited,
            // and without bounds y is not limited either.
            if (this.bounds != null) {
                if (f2 >= this.resizeStart.y) {
                    this.resizeOffset.y = Math.min(f2 - this.resizeStart.y, this.maxY - this.bounds.bottom);
                } else {
                    this.resizeOffset.y = Math.max(f2 - this.resizeStart.y, this.minY - this.bounds.bottom);
                }
            } else {
                this.resizeOffset.y = f2 - this.resizeStart.y;
            }
        }
    }

    /**
     * The offset is applied only while selected, but the press point and offset are always
     * cleared.
     */
    public void endResize(float f, float f2) {
        if (this.selected) {
            if (this.resizeOffset != null) {
                this.bounds = extendRect(this.bounds, this.resizeOffset);
            }
        }
        this.resizeStart = null;
        this.resizeOffset = null;
    }

    public void beginMove(float f, float f2) {
        if (this.moveStart == null) {
            this.moveStart = new PointF();
        }
        this.moveStart.x = f;
        this.moveStart.y = f2;
    }

    public void updateMove(float f, float f2) {
        if (this.moveStart != null) {
            if (this.moveOffset == null) {
                this.moveOffset = new PointF();
            }
            this.moveOffset.x = f - this.moveStart.x;
            // Downward movement is capped by maxY at the bottom and upward movement by minY at the
            // top, so the shifted rect stays between them.
            if (this.bounds != null) {
                if (f2 >= this.moveStart.y) {
                    this.moveOffset.y = Math.min(f2 - this.moveStart.y, this.maxY - this.bounds.bottom);
                } else {
                    this.moveOffset.y = Math.max(f2 - this.moveStart.y, this.minY - this.bounds.top);
                }
            } else {
                this.moveOffset.y = f2 - this.moveStart.y;
            }
        }
    }

    public void endMove(float f, float f2) {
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
     * Moves only the right and bottom edges and swaps edges that cross, keeping left <= right and
     * top <= bottom. Example: (10,10,50,40) with (-60,0) gives (-10,10,10,40). Null rect yields
     * null; null offset returns the same rect.
     */
    public static RectF extendRect(RectF rectF, PointF pointF) {
        if (rectF == null) {
            return null;
        }
        if (pointF == null) {
            return rectF;
        }
        RectF rectF2 = new RectF(rectF);
        rectF2.right += pointF.x;
        rectF2.bottom += pointF.y;
        if (rectF2.left > rectF2.right) {
            float f = rectF2.left;
            rectF2.left = rectF2.right;
            rectF2.right = f;
        }
        if (rectF2.top > rectF2.bottom) {
            float f2 = rectF2.top;
            rectF2.top = rectF2.bottom;
            rectF2.bottom = f2;
        }
        return rectF2;
    }

    public void loadFrom(PDFAnnotation pDFAnnotation) {
        this.colorComponents = pDFAnnotation.getColor();
        int pageAtY = this.axisConverter.getPageAtY(getOrigin().y);
        float pageScale = this.axisConverter.getPageScale(pageAtY);
        // The border is scaled into view pixels by the scale of the page under the origin;
        // applyProperties divides by the same scale. Example: border 2 at scale 1.5 gives 3.
        this.strokeWidth = pDFAnnotation.getBorder() * pageScale;
    }

    @Override
    public final void applyProperties() {
        // Runs before the null-bounds check, so subclass geometry is written even when rect,
        // colour and border are not.
        prepareAnnotation();
        if (this.bounds != null) {
            PointF viewPointToPage = this.axisConverter.viewPointToPage(this.bounds.left, this.bounds.top, this.pageNumber);
            PointF viewPointToPage2 = this.axisConverter.viewPointToPage(this.bounds.right, this.bounds.bottom, this.pageNumber);
            this.annotation.setRect(new RectF(viewPointToPage.x, viewPointToPage.y, viewPointToPage2.x, viewPointToPage2.y));
            if (this.colorComponents != null) {
                this.annotation.setColor(this.colorComponents);
            }
            // -1 means no stroke width is set, so the border is left as it is.
            if (this.strokeWidth != -1.0f) {
                this.annotation.setBorder(this.strokeWidth / this.axisConverter.getPageScale(this.axisConverter.getPageAtY(getOrigin().y)));
            }
            this.annotation.updateGenerateAp();
        }
    }

    public final int getTopOffset(int i) {
        // Edge relative to i, including any pending move shift, rounded up; e.g. top 10.2 with i
        // 0 gives 11. Requires non-null bounds.
        float f = this.bounds.top - ((float) i);
        if (this.moveOffset != null) {
            f += this.moveOffset.y;
        }
        return (int) Math.ceil((double) f);
    }

    public final int getBottomOffset(int i) {
        float f = this.bounds.bottom - ((float) i);
        if (this.moveOffset != null) {
            f += this.moveOffset.y;
        }
        return (int) Math.ceil((double) f);
    }

    /**
     * Moves the rect up by i without changing its size. Requires non-null bounds.
     */
    public final void shiftUp(int i) {
        RectF rectF = new RectF();
        rectF.left = this.bounds.left;
        rectF.right = this.bounds.right;
        rectF.top = this.bounds.top - ((float) i);
        rectF.bottom = this.bounds.bottom - ((float) i);
        this.bounds = rectF;
    }

    public void prepareAnnotation() {
    }
}
