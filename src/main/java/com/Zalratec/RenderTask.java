/*
 * Runnable that renders one page into a bitmap of the given size on the document manager's
 * executor, handing the bitmap and a ThumbnailCallback to the progressive render.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.os.Handler;

import com.Zalratec.engine.PdfEngineExecutor;

final class RenderTask implements Runnable {
	final PageRenderer owner;
	int pageWidth;
	private int pageHeight;
	volatile boolean cancelled;
	Runnable pendingCallback;
	Handler handler;

	public RenderTask(PageRenderer owner, int pageWidth, int pageHeight) {
		this.owner = owner;
		this.cancelled = false;
		this.pageHeight = pageHeight;
		this.pageWidth = pageWidth;
	}
	
	final void start() {
		owner.documentManager.execute(this);
	}
	
	@Override
	public final void run() {
		if (cancelled) return;
		Bitmap bitmap = owner.documentManager.getBitmap(pageWidth, pageHeight);
		ThumbnailCallback callback = new ThumbnailCallback(this, bitmap);
		owner.documentManager.renderPageProgressive(bitmap, owner.documentManager.getPage(owner.pageIndex), 0, 0, pageWidth, pageHeight, callback, owner.largePage);
	}
	
	/**
	 * Dequeues the task and sets cancelled so an already-dequeued run exits early. Clears
	 * owner.renderTask only if it still points here, and withdraws any posted callback under the
	 * task's lock.
	 */
	public final void cancel() {
		PdfEngineExecutor.getInstance().removeTask(this);
		this.cancelled = true;
		if (owner.renderTask == this) {
			owner.renderTask = null;
		}
		synchronized (this) {
			if (pendingCallback != null) {
				handler.removeCallbacks(pendingCallback);
			}
		}
	}
}
