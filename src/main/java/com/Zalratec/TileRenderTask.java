package com.Zalratec;

import android.graphics.Bitmap;
import android.os.Handler;

import com.Zalratec.engine.PdfEngineExecutor;

/**
 * 渲染页面分辨率的任务执行类
 * Tender corresponding definition resolution page task execution class
 */
final class TileRenderTask implements Runnable {
    final PageRenderer view;
    volatile boolean cancelled;
    int column;
    int row;
    int left;
    int top;
    int width;
    int height;
    int columnCount;
    private int flags;
    int pageIndex;
	Handler handler;
    Runnable postedRunnable;

    public TileRenderTask(PageRenderer out_view, int out_column, int out_row,
			int out_left, int out_width, int out_top, int out_height, int out_columnCount,
			int out_pageIndex, int out_flags) {
        view = out_view;
        cancelled = false;
        column = out_column;
        row = out_row;
        left = out_left;
        top = out_top;
        width = out_width;
        height = out_height;
        columnCount = out_columnCount;
        flags = out_flags;
        pageIndex = out_pageIndex;
    }

    /**
     * Removes the task from the executor and marks it cancelled. Then it drops its slot: the
     * pending task entry if it is still this task, otherwise the stored tile.
     */
    public final void cancel() {
        PdfEngineExecutor.getInstance().removeTask(this);
        cancelled = true;

        // Slot index is row-major, e.g. row 2, column 1 with 4 columns gives 9.
        final int pos = row * columnCount + column;
        if (view.tileTasks.get(pos) == this)
            view.tileTasks.remove(pos);
        else
            view.tiles.remove(pos);

        // TileCallback posts under the same lock, so any updater posted before this point is
        // removed here.
        synchronized(this) {
            if (postedRunnable != null)
                handler.removeCallbacks(postedRunnable);
        }
    }

    @Override
    public final void run() {
        if (cancelled)
            return;
        
        // Tiles are 749 px squares; the tile origin on the page is column and row times 749.
        final Bitmap out_bitmap = view.view.getBitmap(749, 749);
		final TileCallback callback = new TileCallback(this, out_bitmap);
		view.view.renderPageProgressive(out_bitmap,
				view.view.getPage(view.pageIndex), column * 749,
				row * 749, pageIndex, flags, callback, view.largePage);
    }
}
