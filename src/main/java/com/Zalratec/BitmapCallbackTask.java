/*
 * Delivers a rendered page bitmap to the reader's listener as action 302, with the page index
 * under "startpage"; it is posted by BitmapRenderTask through postToMain.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.os.Bundle;

final class BitmapCallbackTask implements Runnable {

    private BitmapRenderTask task;
    private Bitmap bitmap;

    BitmapCallbackTask(BitmapRenderTask bitmapRenderTask, Bitmap bitmap) {
        this.task = bitmapRenderTask;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // Cleared before the listener check, so pageTask is reset even when no listener is set.
        this.task.reader.pageTask = null;
        if (this.task.reader.listener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("startpage", this.task.pageIndex);
            this.task.reader.listener.callbackAction(302, bundle, this.bitmap);
        }
    }
}
