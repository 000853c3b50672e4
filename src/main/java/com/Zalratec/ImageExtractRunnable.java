/*
 * Renders an image object to a bitmap, saves it as a PNG in the reader's fontsPath directory, and
 * posts the file path to the main thread.
 */
package com.Zalratec;

import android.graphics.Bitmap;

import com.tencent.pdfium.ImageObject;

final class ImageExtractRunnable implements Runnable {

	final PDFScrollView owner;

	private ImageObject image;

	ImageExtractRunnable(PDFScrollView owner, ImageObject image) {
		this.owner = owner;
		this.image = image;
	}

	public final void run() {
		Bitmap bitmap = null;
		try {
			bitmap = this.owner.taskExecutor.renderImageObject(this.image);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If rendering threw or returned no bitmap, imageAnnotTask is cleared here and no finish
		// step is posted.
		if (bitmap == null) {
			this.owner.imageAnnotTask = null;
			return;
		}

		// The file is named after the bitmap's hash code plus ".png".
		String path = BitmapUtils.savePng(this.owner.reader.fontsPath, bitmap.hashCode() + ".png", bitmap);
		this.owner.taskExecutor.postToMain(new ImageExtractFinishRunnable(this, path));
	}
}
