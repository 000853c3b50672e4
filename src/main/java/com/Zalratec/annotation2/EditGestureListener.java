/*
 * Gesture callbacks for the editor's GestureDetector: every callback declines the event except
 * onSingleTapUp, and none acts on the stored editor.
 */
package com.Zalratec.annotation2;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class EditGestureListener implements GestureDetector.OnGestureListener {

    private AnnotationEditText editor;

    EditGestureListener(AnnotationEditText host) {
        editor = host;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent e) {

    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent e) {

    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
