/*
 * Looks up the image object under a point on the selected page, renders it, saves it as a PNG and
 * posts the path to the main thread. A missing image or a failed render clears hitTestTask instead
 * of posting.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.tencent.pdfium.ImageObject;

final class ImageHitExtractRunnable implements Runnable {

	final PDFScrollView owner;

	private float x, y;

	ImageHitExtractRunnable(PDFScrollView owner, float x, float y) {
		this.owner = owner;
		this.x = x;
		this.y = y;
	}

	public final void run() {
		// A negative selectPage ends the task here, without a lookup and without touching
		// hitTestTask.
		if (this.owner.selectPage < 0)
			return;
		PointF pageSize = this.owner.reader.getPageSize(this.owner.selectPage);
		long page = this.owner.taskExecutor.getPage(this.owner.selectPage);
		// The point goes to the lookup together with the page's width and height as reported by
		// the reader.
		ImageObject image = this.owner.taskExecutor.getImageObject(this.owner.selectPage, page, this.x, this.y, pageSize.x, pageSize.y);
		if (image != null) {
			Bitmap bitmap = null;
			try {
				bitmap = this.owner.taskExecutor.renderImageObject(image);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bitmap == null) {
				this.owner.hitTestTask = null;
				return;
			}
			// As in ImageExtractRunnable, the file is named after the bitmap's hash code and saved
			// in the reader's fontsPath directory.
			String path = BitmapUtils.savePng(this.owner.reader.fontsPath, bitmap.hashCode() + ".png", bitmap);
			this.owner.taskExecutor.postToMain(new ImageHitExtractFinishRunnable(this, path));
		} else {
			this.owner.hitTestTask = null;
		}
	}
}
