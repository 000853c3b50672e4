/*
 * Holds the drawing state that annotation tools share (paint, RGBA color components, stroke width,
 * page number, target annotation and a view converter) and writes it into a PDFAnnotation. The
 * constructor seeds color and stroke width from BitmapUtils, keyed by the subclass's
 * getReaderType(). applyTo then pushes color and a page-scaled border into the annotation before
 * the subclass hooks applyExtras and applyProperties run. createTool maps integer tool codes to
 * concrete tool classes.
 */
package com.Zalratec.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.Zalratec.BitmapUtils;
import com.Zalratec.PDFScrollView;
import com.Zalratec.annotation2.TextAnnotationEditor;
import com.tencent.pdfium.PDFAnnotation;

public abstract class AnnotationTool {
    protected int pageNumber = -1;
    /**
     * Components are in r, g, b, a order; null means no color is set, and then getColor returns 0
     * and applyTo writes no color.
     */
    int[] colorComponents = null;
    protected PDFAnnotation annotation;
    protected Paint paint;
    protected float strokeWidth;
    protected PDFScrollView axisConverter;

    public AnnotationTool() {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        // getReaderType is called here, before subclass field initializers run, so overrides must
        // not rely on instance fields; the subclasses shown return constants.
        this.colorComponents = BitmapUtils.getColor(this.getReaderType());
        if (this.colorComponents != null) {
            // Color.argb takes alpha first, so index 3 (alpha) is passed before indices 0 to 2.
            int color = Color.argb(this.colorComponents[3], this.colorComponents[0], this.colorComponents[1], this.colorComponents[2]);
            this.paint.setColor(color);
        }
        this.strokeWidth = BitmapUtils.getBorderSize(this.getReaderType());
        this.paint.setStrokeWidth(this.strokeWidth);
    }

    public final void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public final int getPageNumber() {
        return this.pageNumber;
    }

    public final void setColor(int color) {
        this.paint.setColor(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);
        // Kept in the same r, g, b, a layout the constructor reads from BitmapUtils and applyTo
        // passes to annotation.setColor.
        this.colorComponents = new int[]{r, g, b, a};
    }

    public final int getColor() {
        return this.colorComponents != null ? Color.argb(this.colorComponents[3], this.colorComponents[
                0], this.colorComponents[1], this.colorComponents[2]) : 0;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        this.paint.setStrokeWidth(this.strokeWidth);
    }

    public final float getStrokeWidth() {
        return this.strokeWidth;
    }

    public final PDFAnnotation getAnnotation() {
        return this.annotation;
    }

    public final void setAnnotation(PDFAnnotation annotation) {
        this.annotation = annotation;
    }

    /**
     * Needs setAxisConverter to have been called whenever strokeWidth is not -1. The subclass
     * hooks run last, so they can overwrite the color or border written here.
     */
    public final void applyTo(PDFAnnotation annotation) {
        this.annotation = annotation;
        if (this.colorComponents != null) {
            this.annotation.setColor(this.colorComponents);
        }
        float f = this.strokeWidth;
        // A value of -1 means no border is written.
        if (f != -1.0f) {
            // Convert the on-screen stroke width into page units
            PDFScrollView scrollView = this.axisConverter;
            PointF originPoint = this.getOrigin();
            int pageIndex = scrollView.getPageAtY(originPoint.y);
            float pageScale = scrollView.getPageScale(pageIndex);
            // The border is stored in page units. For example, a width of 4 on a page shown at
            // scale 2 is written as 2.
            this.annotation.setBorder(f / pageScale);
        }
        this.applyExtras();
        this.applyProperties();
    }

    public void applyExtras() {
    }

    public abstract void applyProperties();

    public final void setAxisConverter(PDFScrollView axisConverter) {
        this.axisConverter = axisConverter;
    }

    /**
     * Maps page coordinates to view coordinates through axisConverter, so setAxisConverter must
     * come first.
     */
    public final PointF convert(int pageIndex, float x, float y) {
        return this.axisConverter.pagePointToView(pageIndex, x, y);
    }

    public abstract PointF getOrigin();

    protected abstract void draw(Canvas canvas);

    protected abstract void onTouchDown(float x, float y);

    protected abstract void onTouchMove(float x, float y);

    protected abstract void onTouchUp(float x, float y);

    public abstract int getReaderType();

    public abstract int getSubtype();

    public abstract boolean isResizable();

    /**
     * Codes 5, 10 and any unlisted value return null, so callers must check the result. For the
     * shown subclasses, each code equals that class's getReaderType value, for example 0 for
     * RectTool and 11 for StampTool.
     */
    public static BaseAnnotation createTool(int toolType) {
        BaseAnnotation tool;
        switch (toolType) {
            case 0:
                tool = new RectTool();
                break;
            case 1:
                tool = new OvalAnnotation();
                break;
            case 2:
                tool = new HighlightAnnotation();
                break;
            case 3:
                tool = new TextAnnotation();
                break;
            case 4:
                tool = new InkAnnotation();
                break;
            case 6:
                tool = new TextAnnotationEditor();
                break;
            case 7:
                tool = new UnderlineTool();
                break;
            case 8:
                tool = new StrikeoutTool();
                break;
            case 9:
                tool = new ArrowAnnotation();
                break;
            case 11:
                tool = new StampTool();
                break;
            default:
                tool = null;
                break;
        }

        return tool;
    }
}
