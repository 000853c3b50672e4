/*
 * Holds a free-text annotation's text, font size, colour as three 0..1 floats, baseline and
 * padding in view pixels, and visibility, on top of the bounds and move/resize state from
 * BaseAnnotation. loadFrom reads these from a PDFAnnotation, converting padding to view space;
 * prepareAnnotation writes them back, converting bounds, baseline and padding to page space. Moves
 * and resizes change bounds directly, and drawing covers only the frame.
 */
package com.Zalratec.annotation2;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.Zalratec.annotation.BaseAnnotation;
import com.tencent.pdfium.PDFAnnotation;

public final class TextAnnotationEditor extends BaseAnnotation {
    private String text = "";
    private float fontSize = 24;
    private float baseLine = 0;
    private float padding = 0;
    private float textWidth;
    /**
     * loadFrom writes into this array in place, while setFontColor replaces it.
     */
    private float[] fontColor = {1, 0, 0};
    private boolean visible = true;

    public final float getFontSize() {
        return fontSize;
    }

    public final float[] getFontColor() {
        return fontColor;
    }

    /**
     * Builds an opaque #ffrrggbb string; e.g. {1, 0.5, 0} gives '#ffff7f00'.
     */
    public final String getFontColorHex() {
        return "#ff" + hex(fontColor[0]) + hex(fontColor[1]) + hex(fontColor[2]);
    }

    public final void setVisibility(boolean visible) {
        this.visible = visible;
    }

    private static String hex(float c) {
        // Truncates c * 255 and keeps the low byte, padding to two digits; e.g. 0.02 gives 5,
        // written '05'.
        String hex = Integer.toHexString(((int) (c * 255)) & 0xFF);
        if (hex.length() < 2) {
            // 补0
            hex = "0" + hex;
        }
        return hex.toLowerCase();
    }


    @Override
    protected final void onTouchDown(float x, float y) {

    }

    @Override
    protected final void onTouchMove(float x, float y) {

    }

    @Override
    protected final void onTouchUp(float x, float y) {

    }


    @Override
    public final int getReaderType() {
        return 6;
    }

    @Override
    public final int getSubtype() {
        return PDFAnnotation.TYPE_FREETEXT;
    }

    @Override
    public final boolean isResizable() {
        return true;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final String getText() {
        return text;
    }

    public final void setFontSize(float size) {
        fontSize = size;
    }

    public final void setBaseLine(float baseLine) {
        this.baseLine = baseLine;
    }

    public final void setPadding(float padding) {
        this.padding = padding;
    }

    public final float getPadding() {
        return padding;
    }

    public final void setFontColor(float[] color) {
        fontColor = color;
    }

    @Override
    public final RectF getDisplayBounds() {
        return bounds;
    }

    @Override
    protected final void drawContent(Canvas canvas) {

    }

    @Override
    protected final void drawBounds(Canvas canvas, RectF bounds) {
        framePaint.setColor(0xFF136CE9);
        framePaint.setStrokeWidth(5);
        framePaint.setPathEffect(null);
        canvas.drawRect(bounds, framePaint);
    }

    @Override
    public final void updateResize(float x, float y) {
        // Only the right edge follows the pointer, and the box cannot get narrower than one scaled
        // font size plus both paddings; e.g. left 100, size 30, padding 24 ignores x below 178.
        // resizeStart.x is reset to the current right edge, so each offset is measured from it.
        textWidth = axisConverter.scalePageSize(getPageNumber(), fontSize);
        if (x < bounds.left + textWidth + padding * 2) return; //文本框不能缩放到太小
        if (resizeStart == null) return;
        if (resizeOffset == null)
            resizeOffset = new PointF();

        resizeStart.x = bounds.right;
        resizeOffset.x = x - resizeStart.x;

        if (isSelected() && resizeOffset != null) {
            bounds = extendRect(bounds, resizeOffset);
        }
    }

    @Override
    public final void updateMove(float x, float y) {
        super.updateMove(x, y);
        if (isSelected() && moveOffset != null && bounds != null) {
            bounds = translateRect(bounds, moveOffset);
            // moveStart advances to the current point after each translation.
            moveStart.x = x;
            moveStart.y = y;
        }
    }

    @Override
    public final void endResize(float x, float y) {
        // Applies the final size before clearing the state; updateResize returns early once
        // resizeStart is null.
        updateResize(x, y);
        resizeStart = null;
        resizeOffset = null;
    }

    @Override
    public final void endMove(float x, float y) {
        // Applies the final position before moveOffset and moveStart are cleared.
        updateMove(x, y);
        moveStart = null;
        moveOffset = null;
    }

    @Override
    public final void loadFrom(PDFAnnotation info) {
        super.loadFrom(info);
        text = annotation.getTextContents();
        visible = annotation.getVisibility();
        baseLine = annotation.getTextBaseLine();

        // Page padding 0 keeps the current padding. Otherwise it is converted as the view distance
        // between two page points that differ by it in y.
        if (annotation.getTextPadding() != 0) {
            PointF a = axisConverter.pagePointToView(pageNumber, 0, 0);
            PointF b = axisConverter.pagePointToView(pageNumber, 0, annotation.getTextPadding());
            padding = b.y - a.y;
        }

        // Only a four-value format is used: size, then red, green, blue; other lengths keep the
        // current values.
        float[] f = annotation.getTextFormat();
        if (f == null) return;

        if (f.length == 4) {
            fontSize = f[0];

            fontColor[0] = f[1];
            fontColor[1] = f[2];
            fontColor[2] = f[3];
        }
    }


    @Override
    public final void prepareAnnotation() {

        if (annotation == null || bounds == null) return;

        // Converts the box corners and the baseline and padding offsets from its top into page
        // space; bl and ep are y distances from the converted top.
        PointF a = axisConverter.viewPointToPage(bounds.left, bounds.top, pageNumber);
        PointF b = axisConverter.viewPointToPage(bounds.right, bounds.bottom, pageNumber);
        PointF c = axisConverter.viewPointToPage(bounds.left, bounds.top + baseLine, pageNumber);
        PointF d = axisConverter.viewPointToPage(bounds.left, bounds.top + padding, pageNumber);
        float bl = c.y - a.y; //基线
        float ep = d.y - a.y; //padding

        annotation.setBorder(0);
        annotation.setRect(new RectF(a.x, a.y, b.x, b.y));
        annotation.setTextContents(text);
        annotation.setTextFormat(fontSize, fontColor);
        annotation.setTextBaseLine(bl);
        annotation.setTextPadding(ep);
        annotation.setVisibility(visible);
    }
}
