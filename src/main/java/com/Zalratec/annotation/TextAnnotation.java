package com.Zalratec.annotation;

import com.tencent.pdfium.PDFAnnotation;

/**
 * Returns the same subtype, TYPE_HIGHLIGHT, that HighlightAnnotation uses.
 */
public final class TextAnnotation extends QuadMarkupTool {
    @Override
    protected final int subtypeCode() {
        return PDFAnnotation.TYPE_HIGHLIGHT;
    }

    @Override
    public final int getReaderType() {
        return 3;
    }
}
