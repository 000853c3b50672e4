/*
 * Strike-out markup tool: a QuadMarkupTool reporting the strike-out subtype and reader type 8, the
 * code createTool maps to it.
 */
package com.Zalratec.annotation;

import com.tencent.pdfium.PDFAnnotation;

public final class StrikeoutTool extends QuadMarkupTool {
    @Override
    protected final int subtypeCode() {
        return PDFAnnotation.TYPE_STRIKEOUT;
    }

    @Override
    public final int getReaderType() {
        return 8;
    }
}
