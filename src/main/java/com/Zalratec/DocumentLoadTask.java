/*
 * Installs newly built page renderers into a PageListView after a document loads, resetting zoom,
 * selection, tiles and mode, marking the reader's document ready and scrolling to the starting
 * page. Nothing happens once forceQuit is set, and any exception is only printed.
 */
package com.Zalratec;

final class DocumentLoadTask implements Runnable {
    private PageListView view;
    private PageRenderer[] pages;

    DocumentLoadTask(PageListView pageView, PageRenderer[] pageRenderers) {
        this.view = pageView;
        this.pages = pageRenderers;
    }

    @Override
    public final void run() {
        try {
            if (this.view.reader.forceQuit.get()) {
                return;
            }
            this.view.scale = 1.0f;
            this.view.loadTask = null;
            this.view.selectedText = "";
            this.view.selectionRect = null;
            this.view.tiles = null;
            this.view.setViewMode(InteractionMode.Viewing);
            this.view.pages = this.pages;
            this.view.reader.documentReady = true;
            this.view.pageRenderStarted = false;
            if (this.view.reader.positionSet) {
                // A stored position is clamped to 0..pageCount-1, e.g. 12 with 10 pages opens page
                // 9 and -3 opens page 0; positionSet is then cleared so it applies once.
                this.view.setCurPageID(Math.min(this.view.reader.getPageCount() - 1, Math.max(0, this.view.reader.position)));
                this.view.reader.positionSet = false;
            } else {
                this.view.setCurPageID(0);
            }
            this.view.scrollTo(this.view.getPageRightScroll(this.view.pages[this.view.curPage]), 0);
            this.view.invalidate();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
