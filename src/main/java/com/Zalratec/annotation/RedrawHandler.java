/*
 * Ends the two-second handle display that onDraw schedules: message 1 clears showingHandles and
 * redraws, so the overlay is drawn without handles. Other message codes are ignored.
 */
package com.Zalratec.annotation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/*package*/ final class RedrawHandler extends Handler {
    private AnnotationView annotationView;

    /*package*/ RedrawHandler(AnnotationView view, Looper mainLooper) {
        super(mainLooper);
        this.annotationView = view;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                annotationView.showingHandles = false;
                annotationView.invalidate();
                break;
        }
    }
}
