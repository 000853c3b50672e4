/*
 * Annotation subclass that recreates annotations during sync; getPagePtr unboxes the stored page
 * index, so a null index throws NullPointerException.
 */
package com.Zalratec;

import com.tencent.pdfium.PDFAnnotation;

final class SyncedAnnotation extends PDFAnnotation {

    private PdfDocumentManager documentManager;
    private Integer pageIndex;

    SyncedAnnotation(PdfDocumentManager documentManager, Integer pageIndex) {
        this.documentManager = documentManager;
        this.pageIndex = pageIndex;
    }

    @Override
    public final long getPagePtr() {
        return documentManager.getPage(pageIndex.intValue());
    }
}
