/*
 * Clears the set of added annotation ids, resyncs the annotations, then posts a page refresh to
 * the main thread.
 */
package com.Zalratec;

final class ReloadRunnable implements Runnable {
	final PDFReader reader;

	ReloadRunnable(PDFReader reader) {
		this.reader = reader;
	}

	public final void run() {
		this.reader.codec.addedIds.clear();
		this.reader.codec.syncAnnotations();
		this.reader.codec.postToMain(new RefreshPagesRunnable(this));
	}
}
