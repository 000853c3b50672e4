/*
 * Runs on the main thread after a color change and stores the owner's color under the reader type
 * read earlier.
 */
package com.Zalratec;

final class ColorAppliedRunnable implements Runnable {

	private SetColorRunnable owner;

	private int readerType;

	ColorAppliedRunnable(SetColorRunnable owner, int readerType) {
		this.owner = owner;
		this.readerType = readerType;
	}

	public final void run() {
		BitmapUtils.putColor(this.readerType, this.owner.color);
	}
}
