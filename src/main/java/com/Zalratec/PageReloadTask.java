/*
 * Refreshes one edited page unless the reader is quitting: its tiles are rebuilt, the page is
 * queued as pending in the codec, the view redrawn and the reader notified of modification.
 */
package com.Zalratec;

final class PageReloadTask implements Runnable {

    private PDFReader reader;
    private int pageIndex;

    PageReloadTask(PDFReader pdfReader, int page) {
        this.reader = pdfReader;
        this.pageIndex = page;
    }

    @Override
    public final void run() {
        if (!this.reader.forceQuit.get()) {
            this.reader.pages[this.pageIndex].refreshTiles();
            this.reader.codec.addPendingPage(this.pageIndex);
            this.reader.pageView.invalidate();
            this.reader.notifyModified();
        }
    }
}
