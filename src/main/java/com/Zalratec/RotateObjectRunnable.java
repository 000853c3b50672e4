/*
 * Rotates a named page object by the selection's angle in degrees, then posts a tile refresh to
 * the main thread.
 */
package com.Zalratec;

import com.Zalratec.d.SelectionState;

final class RotateObjectRunnable implements Runnable {
	final PDFReader reader;

	final SelectionState info;

	RotateObjectRunnable(PDFReader reader, SelectionState info) {
		this.reader = reader;
		this.info = info;
	}

	public final void run() {
		PdfDocumentManager cdm = this.reader.codec;
		int pageIndex = this.info.pageIndex;
		double angle = this.info.angle;
		String label = this.info.name;
		long page = cdm.getPage(pageIndex);
		int localIndex = cdm.pdfium.getPageObjectIndex(page, label);
		if (localIndex != -1) {
			// This converts degrees to radians. For example, 90 gives PI/2, so cos is 0 and sin is
			// 1, and the matrix becomes (0, -1, 1, 0).
			double radians = angle * Math.PI / 180.0D;
			double sin = Math.sin(radians);
			double cos = Math.cos(radians);
			// The rotation is passed as a 2x2 matrix with zero translation.
			cdm.pdfium.rotateObject(page, localIndex, cos, -sin, sin, cos, 0.0D, 0.0D);
		}
		// The refresh is posted even when no object has this name.
		this.reader.codec.postToMain(new RotateFinishRunnable(this));
	}
}
