/*
 * Finds the annotation on a page whose rect contains a tapped point and reports it through the
 * reader. If no annotation contains the point, it posts a miss notice to the main thread.
 */
package com.Zalratec;

import android.graphics.PointF;
import android.graphics.RectF;

import com.Zalratec.annotation.TapCallback;
import com.tencent.pdfium.PDFAnnotation;

final class HitTestRunnable implements Runnable {
	final TapCallback cb;

	private PDFReader reader;

	private int pageIndex;

	private PointF p;

	HitTestRunnable(PDFReader reader, int pageIndex, PointF p, TapCallback cb) {
		this.reader = reader;
		this.pageIndex = pageIndex;
		this.p = p;
		this.cb = cb;
	}

	public final void run() {
		boolean hit = false;
		int count = this.reader.codec.getAnnotationCount(pageIndex);
		if (count != 0)
			for (int i = count - 1; i >= 0; i--) {
				PDFAnnotation annot = this.reader.codec.getAnnotation(this.pageIndex, i);
				// Skips non-reader annotations, and stamps whose id is not in addedIds.
				if ((!PdfDocumentManager.isAppAnnotation(annot) || (annot.getReaderType() == PDFAnnotation.TYPE_STAMP && !this.reader.codec.addedIds.contains(annot.getId()))))
					continue;
				RectF rect = annot.getRect();
				// The comparisons are strict, so a point exactly on an edge is not a hit. The test
				// expects bottom to be greater than top, so y grows downward.
				if (rect.left < this.p.x && rect.right > this.p.x && rect.bottom > this.p.y && rect.top < this.p.y) {
					hit = true;
					PDFReader.postAnnotationResult(this.reader, this.pageIndex, annot);
					// Stopping here reports only one annotation and keeps the miss notice from
					// being posted.
					break;
				}
			}
		if (!hit)
			this.reader.codec.postToMain(new HitTestMissRunnable(this));
	}
}
