/*
 * Underline markup tool: a QuadMarkupTool reporting the underline subtype and reader type 7, the
 * code createTool maps to it.
 */
package com.Zalratec.annotation;

import com.tencent.pdfium.PDFAnnotation;

public final class UnderlineTool extends QuadMarkupTool {
    @Override
    protected final int subtypeCode() {
        return PDFAnnotation.TYPE_UNDERLINE;
    }

    @Override
    public final int getReaderType() {
        return 7;
    }
}
