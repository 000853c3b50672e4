/*
 * Clears the view's hitTestTask on the main thread and passes the saved PNG path to the reader.
 */
package com.Zalratec;

final class ImageHitExtractFinishRunnable implements Runnable {

	private ImageHitExtractRunnable owner;

	private String path;

	ImageHitExtractFinishRunnable(ImageHitExtractRunnable owner, String path) {
		this.owner = owner;
		this.path = path;
	}

	public final void run() {
		this.owner.owner.hitTestTask = null;
		this.owner.owner.reader.notifyPathChanged(this.path);
	}
}
