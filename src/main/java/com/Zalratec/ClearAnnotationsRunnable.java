/*
 * Removes each selected object from the document by page index and name, then asks the main thread
 * to empty the page's annotation list.
 */
package com.Zalratec;

import com.Zalratec.d.SelectionState;

import java.util.List;

final class ClearAnnotationsRunnable implements Runnable {

	final PageRenderer page;

	private PDFReader reader;

	private List infos;

	ClearAnnotationsRunnable(PDFReader reader, List infos, PageRenderer page) {
		this.reader = reader;
		this.infos = infos;
		this.page = page;
	}

	public final void run() {
		for (Object o : this.infos) {
			SelectionState info = (SelectionState) o;
			this.reader.codec.removePageObject(info.pageIndex, info.name);
		}
		// This is posted only after the loop ends, so the list is emptied after every removal call
		// has returned.
		this.reader.codec.postToMain(new ClearAnnotationsFinishRunnable(this));
	}
}
