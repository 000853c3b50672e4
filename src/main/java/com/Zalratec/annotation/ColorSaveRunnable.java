/*
 * Runs on the main thread after ColorRunnable and stores that runnable's final color in
 * BitmapUtils under the reader type captured there.
 */
package com.Zalratec.annotation;

import com.Zalratec.BitmapUtils;

/*package*/ final class ColorSaveRunnable implements Runnable {
    private ColorRunnable runnable;
    private int type;
    
    ColorSaveRunnable(ColorRunnable runnable, int type) {
        this.runnable = runnable;
        this.type = type;
    }

    @Override
    public final void run() {
        BitmapUtils.putColor(type, runnable.color);
    }
}
