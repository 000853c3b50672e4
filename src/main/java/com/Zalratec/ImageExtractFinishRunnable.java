/*
 * Clears the view's running image task and image object on the main thread, then passes the saved
 * PNG path to the reader.
 */
package com.Zalratec;

final class ImageExtractFinishRunnable implements Runnable {

	private ImageExtractRunnable owner;

	private String path;

	ImageExtractFinishRunnable(ImageExtractRunnable owner, String path) {
		this.owner = owner;
		this.path = path;
	}

	public final void run() {
		this.owner.owner.imageAnnotTask = null;
		this.owner.owner.imageObject = null;
		this.owner.owner.reader.notifyPathChanged(this.path);
	}
}
