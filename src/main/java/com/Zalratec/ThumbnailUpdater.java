/*
 * Shows a thumbnail render pass on the main thread. It copies the bitmap unless
 * PageRenderer.isProgressCurrent accepts the state, caches the final pass under
 * pageIndex#pageWidth, stores the result as the page thumbnail and redraws the page.
 */
package com.Zalratec;

import android.graphics.Bitmap;

import com.tencent.pdfium.IProgressiveCallback;

final class ThumbnailUpdater implements Runnable {
    private int progress;
    private ThumbnailCallback callback;

    ThumbnailUpdater(ThumbnailCallback callback, int progress) {
        this.callback = callback;
        this.progress = progress;
    }

    /**
     * Update the thumbnail before quality show are ready
     */
    @Override
    public final void run() {
        final boolean current = PageRenderer.isProgressCurrent(callback.owner.owner, progress);
        Bitmap out_bitmap = callback.bitmap;
        if (!current)
            out_bitmap = out_bitmap.copy(Bitmap.Config.ARGB_8888, false);

        // Cache the rendered bitmap when the progress state is STATUS_DONE
        if (progress == IProgressiveCallback.STATUS_DONE)
            callback.owner.owner.documentManager.putBitmap(callback.owner.owner.pageIndex + "#" + callback.owner.pageWidth, out_bitmap);
        // Caching happens before the cancel check, so a cancelled task's finished bitmap is still
        // stored.
        if (callback.owner.cancelled)
            return;
        callback.owner.owner.thumbnail = out_bitmap;
        // Only an accepted state notifies the reader and detaches this task from the page, and
        // only while the page still points at it.
        if (current) {
            callback.owner.owner.documentManager.getReader().notifyReady();
            if (callback.owner.owner.renderTask == callback.owner)
                callback.owner.owner.renderTask = null;
        }

        if (out_bitmap != null)
            callback.owner.owner.invalidate();
    }
}
