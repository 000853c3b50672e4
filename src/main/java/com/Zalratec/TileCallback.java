/*
 * Forwards each progressive render update of a tile to the main thread as a TileUpdater, doing
 * nothing once the tile task is cancelled.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.tencent.pdfium.IProgressiveCallback;

/**
 * Progressive render callback for a tile
 */
final class TileCallback implements IProgressiveCallback {
    final TileRenderTask task;
    final Bitmap bitmap;

    TileCallback(TileRenderTask out_task, Bitmap out_bitmap) {
        task = out_task;
        bitmap = out_bitmap;
    }

    @Override
    public final void onProgressive(int progressiveState) {
        // Runs under the task's lock, which cancel also takes before removing the recorded
        // runnable from the handler.
        synchronized(task) {
            if (task.cancelled)
                return;
            task.postedRunnable = new TileUpdater(this, progressiveState);
            task.handler = new Handler(Looper.getMainLooper());
            task.handler.post(task.postedRunnable);
        }
    }
}
