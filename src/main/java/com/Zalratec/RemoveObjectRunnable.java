/*
 * Removes one named object from the document, then posts the list update and refresh step to the
 * main thread.
 */
package com.Zalratec;

import com.Zalratec.d.SelectionState;

final class RemoveObjectRunnable implements Runnable {

	final PDFReader reader;

	/**
	 * The finish step reads this to remove the same entry from the page's list.
	 */
	final SelectionState info;

	final PageRenderer page;

	RemoveObjectRunnable(PDFReader reader, SelectionState info, PageRenderer page) {
		this.reader = reader;
		this.info = info;
		this.page = page;
	}

	public final void run() {
		this.reader.codec.removePageObject(this.info.pageIndex, this.info.name);
		this.reader.codec.postToMain(new RemoveObjectFinishRunnable(this));
	}
}
