/*
 * Inserts a selection's image into its page at the selection's bounds, then refreshes that page's
 * tiles.
 */
package com.Zalratec;

import android.graphics.RectF;

import com.Zalratec.d.SelectionState;

final class RenderObjectRunnable implements Runnable {
	private PDFReader reader;

	private SelectionState info;

	RenderObjectRunnable(PDFReader reader, SelectionState info) {
		this.reader = reader;
		this.info = info;
	}

	public final void run() {
		// The insert is skipped when info is null or its original width or height is zero. Insert
		// failures are only logged.
		if (this.info != null && this.info.origWidth != 0 && this.info.origHeight != 0)
			try {
				long page = this.reader.codec.getPage(this.info.pageIndex);
				this.reader.codec.insertImage(page, this.info.imagePath, new RectF(this.info.bounds.left, this.info.bounds.top, this.info.bounds.right, this.info.bounds.bottom), false, this.info.name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		// Tiles are refreshed directly here, even if the insert was skipped or failed, as long as
		// info exists.
		if (this.info != null)
			this.reader.pages[this.info.pageIndex].refreshTiles();
	}
}
