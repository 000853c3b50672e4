/*
 * Receives progressive render updates for a page thumbnail and posts a ThumbnailUpdater to the
 * main thread for each one, unless the render task is cancelled.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.tencent.pdfium.IProgressiveCallback;

/**
 * 缩略图回调
 * Thumnail Callback Class
 */
final class ThumbnailCallback implements IProgressiveCallback {
    final RenderTask owner;
    final Bitmap bitmap;

    ThumbnailCallback(RenderTask renderTask, Bitmap out_bitmap) {
        owner = renderTask;
        bitmap = out_bitmap;
    }
    
    @Override
	public final void onProgressive(int progressiveState) {
	    // Each update replaces the task's handler and pending runnable, so only the latest post is
	    // recorded.
	    synchronized (owner) {
	        if (owner.cancelled)
	            return;
	        owner.pendingCallback = new ThumbnailUpdater(this, progressiveState);
	        owner.handler = new Handler(Looper.getMainLooper());
	        owner.handler.post(owner.pendingCallback);
	    }
	}
}
