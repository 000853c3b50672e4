/*
 * Writes the listed pages to a PDF at the given path through the codec, then reports the path and
 * the result code to the reader.
 */
package com.Zalratec;

import java.util.List;

final class ExportRunnable implements Runnable {

	private PDFReader reader;

	private List pages;

	private String path;

	ExportRunnable(PDFReader reader, List pages, String path) {
		this.reader = reader;
		this.pages = pages;
		this.path = path;
	}

	/**
	 * Any export exception becomes result -1. notifyExportResult runs either way, with 0 on success.
	 */
	public final void run() {
		int resultCode = 0;
		try {
			this.reader.codec.imagesToPdf(this.pages, this.path);
		} catch (Exception e) {
			e.printStackTrace();
			resultCode = -1;
		}

		this.reader.notifyExportResult(this.path, resultCode, true);
	}
}
