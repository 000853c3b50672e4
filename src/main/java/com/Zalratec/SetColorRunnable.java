/*
 * Sets a color on the annotation layer and writes the annotation back through the reader. It then
 * posts the color with the layer's reader type to the main thread.
 */
package com.Zalratec;

final class SetColorRunnable implements Runnable {

	final int color;

	private PDFScrollView owner;

	SetColorRunnable(PDFScrollView owner, int color) {
		this.owner = owner;
		this.color = color;
	}

	public final void run() {
		this.owner.annotLayer.setColor(this.color);
		// The type is read here and handed to ColorAppliedRunnable, which stores the color under
		// it.
		int readerType = this.owner.annotLayer.getReaderType();
		this.owner.reader.updateAnnotation(this.owner.annotLayer);
		this.owner.taskExecutor.postToMain(new ColorAppliedRunnable(this, readerType));
	}
}
