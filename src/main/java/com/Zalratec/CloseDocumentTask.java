/*
 * Runnable that empties the manager's page cache and then closes the manager's native document
 * handle, in that order.
 */
package com.Zalratec;

final class CloseDocumentTask implements Runnable {

    private PdfDocumentManager documentManager;

    CloseDocumentTask(PdfDocumentManager documentManager) {
        this.documentManager = documentManager;
    }

    @Override
    public final void run() {
        this.documentManager.pageCache.clear();
        this.documentManager.pdfium.closeDocument(this.documentManager.docPtr);
    }
}
