/*
 * Applies a selection's pending offset and scale to the named object on its page, then posts a
 * tile refresh and a reset of those values.
 */
package com.Zalratec;

import com.Zalratec.d.SelectionState;

final class UpdateObjectRectRunnable implements Runnable {
	final PDFReader reader;

	final SelectionState info;

	UpdateObjectRectRunnable(PDFReader reader, SelectionState info) {
		this.reader = reader;
		this.info = info;
	}

	public final void run() {
		PdfDocumentManager cdm = this.reader.codec;
		int pageIndex = this.info.pageIndex;
		float offsetX = this.info.offsetX;
		float offsetY = this.info.offsetY;
		// Only scaleX is read, and that single factor goes to updateObjectRect.
		float scale = this.info.scaleX;
		String label = this.info.name;
		long page = cdm.getPage(pageIndex);
		int localIndex = cdm.pdfium.getPageObjectIndex(page, label);
		// An index of -1 means no object carries this name, so the update is skipped, but the
		// reset is still posted.
		if (localIndex != -1)
			cdm.pdfium.updateObjectRect(page, localIndex, offsetX, offsetY, scale);
		this.reader.codec.postToMain(new ResetObjectRunnable(this));
	}
}
