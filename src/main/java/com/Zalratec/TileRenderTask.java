/*
 * Renders one 749 by 749 tile of a page on the engine executor. run() takes a bitmap from the
 * document manager and starts a progressive render offset by column and row times 749, with a
 * TileCallback reporting each pass. cancel() removes the task from the executor, marks it
 * cancelled, drops its slot in the page's tile maps and unposts any queued update.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.os.Handler;

import com.Zalratec.engine.PdfEngineExecutor;

/**
 * 渲染页面分辨率的任务执行类
 * Tender corresponding definition resolution page task execution class
 */
final class TileRenderTask implements Runnable {
    final PageRenderer page;
    volatile boolean cancelled;
    int column;
    int row;
    int firstCol;
    int firstRow;
    int lastCol;
    int lastRow;
    int columnCount;
    private int scaledHeight;
    int scaledWidth;
	Handler handler;
    Runnable postedRunnable;

    public TileRenderTask(PageRenderer out_page, int out_column, int out_row,
			int out_firstCol, int out_lastCol, int out_firstRow, int out_lastRow, int out_columnCount,
			int out_scaledWidth, int out_scaledHeight) {
        page = out_page;
        cancelled = false;
        column = out_column;
        row = out_row;
        firstCol = out_firstCol;
        firstRow = out_firstRow;
        lastCol = out_lastCol;
        lastRow = out_lastRow;
        columnCount = out_columnCount;
        scaledHeight = out_scaledHeight;
        scaledWidth = out_scaledWidth;
    }

    public final void cancel() {
        PdfEngineExecutor.getInstance().removeTask(this);
        cancelled = true;

        // Slots are row-major, e.g. row 2, column 1 with 4 columns gives 2*4+1 = 9; if this task
        // no longer owns the slot in tileTasks, the entry in tiles is removed instead.
        final int pos = row * columnCount + column;
        if (page.tileTasks.get(pos) == this)
            page.tileTasks.remove(pos);
        else
            page.tiles.remove(pos);

        synchronized(this) {
            if (postedRunnable != null)
                handler.removeCallbacks(postedRunnable);
        }
    }

    @Override
    public final void run() {
        if (cancelled)
            return;
        
        final Bitmap out_bitmap = page.documentManager.getBitmap(749, 749);
		final TileCallback callback = new TileCallback(this, out_bitmap);
		page.documentManager.renderPageProgressive(out_bitmap,
				page.documentManager.getPage(page.pageIndex), column * 749,
				row * 749, scaledWidth, scaledHeight, callback, page.largePage);
    }
}
