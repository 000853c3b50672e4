/*
 * Copies an annotation's properties into plain public fields. The id, reader type, rect, border
 * width and color are read for every annotation, and then only the fields that the type uses.
 * Fields belonging to other types keep Java defaults: null arrays and strings, zero floats and
 * false for visible.
 */
package com.Zalratec.annotation;

import android.graphics.RectF;

import com.tencent.pdfium.PDFAnnotation;

public final class AnnotationInfo {
    public String id;
    public float borderWidth;
    public float fontSize;
    public float textBaseLine;
    public float textPadding;
    public float[] arrowPoints;
    public float[] inkList;
    public float[] textColor;
    public int[] color;
    public int[] interiorColor;
    public int[][] quadPoints;
    public RectF rect;
    public String highlightType;
    public String textContents;
    public int type;
    public boolean visible;

    public AnnotationInfo(PDFAnnotation annotation) {
        this.id = annotation.getId();
        this.type = annotation.getReaderType();
        this.rect = annotation.getRect();
        this.borderWidth = annotation.getBorder();
        this.color = annotation.getColor();
        // The switch is on the reader type, matched against the TYPE_ constants. An unmatched type
        // keeps only the common fields.
        switch (this.type) {
            case PDFAnnotation.TYPE_FREETEXT:
                this.textContents = annotation.getTextContents();
                float[] textFormat = annotation.getTextFormat();
                // The format is read only when it has exactly four entries: the font size, then
                // three text color components. For example, {12, 0, 0, 1} gives fontSize 12 and
                // textColor {0, 0, 1}. Any other length leaves fontSize 0 and textColor null.
                if (textFormat != null && textFormat.length == 4) {
                    this.fontSize = textFormat[0];
                    this.textColor = new float[3];
                    this.textColor[0] = textFormat[1];
                    this.textColor[1] = textFormat[2];
                    this.textColor[2] = textFormat[3];
                }
                // Visibility is read only in this branch, so visible stays false for every other
                // type.
                this.visible = annotation.getVisibility();
                this.textBaseLine = annotation.getTextBaseLine();
                this.textPadding = annotation.getTextPadding();
                return;
            case PDFAnnotation.TYPE_ARROW:
                this.arrowPoints = annotation.getArrowPoints();
                return;
            case PDFAnnotation.TYPE_SQUARE:
                this.interiorColor = annotation.getInteriorColor();
                return;
            // The three text-markup types share one branch, and each keeps its quad points plus
            // the highlight type string.
            case PDFAnnotation.TYPE_HIGHLIGHT:
            case PDFAnnotation.TYPE_UNDERLINE:
            case PDFAnnotation.TYPE_STRIKEOUT:
                this.quadPoints = annotation.getQuadPoints();
                this.highlightType = annotation.getHighLightType();
                return;
            case PDFAnnotation.TYPE_INK:
                this.inkList = annotation.getInkList();
                return;
            default:
                return;
        }
    }
}
