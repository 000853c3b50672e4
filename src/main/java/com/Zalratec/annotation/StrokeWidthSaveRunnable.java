/*
 * Runs on the main thread after StrokeWidthRunnable and stores that runnable's final width with
 * BitmapUtils.putBorderSize under the captured reader type.
 */
package com.Zalratec.annotation;

import com.Zalratec.BitmapUtils;

/*package*/ final class StrokeWidthSaveRunnable implements Runnable {
    private StrokeWidthRunnable runnable;
    private int type;
    StrokeWidthSaveRunnable(StrokeWidthRunnable runnable, int type) {
        this.runnable = runnable;
        this.type = type;
    }

    @Override
    public final void run() {
        BitmapUtils.putBorderSize(type, runnable.width);
    }
}
