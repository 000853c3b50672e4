/*
 * Applies a page array to the scroll view through applyPages when run.
 */
package com.Zalratec;

final class SetPagesRunnable implements Runnable {
	private PDFScrollView owner;

	private PageRenderer[] pages;

	SetPagesRunnable(PDFScrollView owner, PageRenderer[] pages) {
		this.owner = owner;
		this.pages = pages;
	}

	public final void run() {
		this.owner.applyPages(this.pages);
	}
}
