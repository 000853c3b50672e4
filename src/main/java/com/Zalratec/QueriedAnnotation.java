/*
 * Annotation subclass used when reading existing annotations; it keeps the manager and page index
 * and asks the page cache for the page handle on each call.
 */
package com.Zalratec;

import com.tencent.pdfium.PDFAnnotation;

final class QueriedAnnotation extends PDFAnnotation {

    private PdfDocumentManager documentManager;
    private int pageIndex;

    QueriedAnnotation(PdfDocumentManager documentManager, int pageIndex) {
        this.documentManager = documentManager;
        this.pageIndex = pageIndex;
    }

    @Override
    public final long getPagePtr() {
        return documentManager.getPage(pageIndex);
    }
}
