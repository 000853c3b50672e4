/*
 * Forwards a completed single tap to AnnotationView.handleTap and declines every other gesture.
 * Because onDown, onScroll and onFling return false, GestureDetector leaves downs, drags and
 * flings to the view's own switch. A tap's up event, by contrast, is consumed through handleTap's
 * true result.
 */
package com.Zalratec.annotation;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class TapGestureListener implements GestureDetector.OnGestureListener {
    private AnnotationView annotationView;

    TapGestureListener(AnnotationView view) {
        annotationView = view;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent e) {
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        return annotationView.handleTap(x, y);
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
