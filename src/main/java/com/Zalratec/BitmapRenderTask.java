/*
 * Renders one page into a bitmap of the requested width and height and posts a BitmapCallbackTask
 * with the result through the codec's postToMain.
 */
package com.Zalratec;

import android.graphics.Bitmap;

final class BitmapRenderTask implements Runnable {

    final PDFReader reader;
    private int width;
    private int height;
    final int pageIndex;

    BitmapRenderTask(PDFReader reader, int width, int height, int pageIndex) {
        this.reader = reader;
        this.width = width;
        this.height = height;
        this.pageIndex = pageIndex;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        try {
            bitmap = this.reader.codec.getBitmap(width, height);
            if (bitmap != null) {
                this.reader.codec.renderPage(bitmap, this.reader.codec.getPage(this.pageIndex), 0, 0, this.width, this.height, false);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Posted even after a failure, which is only printed: the bitmap is null if getBitmap
        // returned null or threw, or possibly partly drawn if renderPage threw.
        this.reader.codec.postToMain(new BitmapCallbackTask(this, bitmap));
    }
}
