package com.Zalratec;

import android.graphics.Bitmap;

import com.tencent.pdfium.IProgressiveCallback;

/**
 * Update the tile before quality show are ready
 */
final class TileUpdater implements Runnable {
	private int progress;
	private TileCallback callback;

    TileUpdater(TileCallback callback, int progress) {
        this.callback = callback;
        this.progress = progress;
    }

    @Override
    public final void run() {
		// A pass that is no longer current gets an immutable copy, so later writes to the shared
		// bitmap do not change it.
		boolean current = PageRenderer.isProgressCurrent(callback.task.page, progress);
		Bitmap out_bitmap = callback.bitmap;
		if (!current)
			out_bitmap = out_bitmap.copy(Bitmap.Config.ARGB_8888, false);

		// The final pass is cached per tile, even if the task was cancelled, e.g. key
		// 0#1#2#1500 for page 0, column 1, row 2 at scaled width 1500.
		if (progress == IProgressiveCallback.STATUS_DONE)
			callback.task.page.documentManager.putBitmap(callback.task.page.pageIndex + "#" + callback.task.column + "#" + callback.task.row + "#" + callback.task.scaledWidth, out_bitmap);
		if (callback.task.cancelled)
			return;
		// The current pass finishes the task, so it is no longer pending.
		if (current)
			callback.task.page.tileTasks.remove((callback.task.row * callback.task.columnCount) + callback.task.column);
		if (out_bitmap != null) {
			// Update tile in tile cache
			callback.task.page.putTile(callback.task.column, callback.task.row, callback.task.firstCol,
					callback.task.lastCol, callback.task.firstRow,
					callback.task.lastRow, out_bitmap);
			callback.task.page.invalidate();
		}
    }
}
