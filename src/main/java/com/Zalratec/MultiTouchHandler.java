/*
 * Handles two- and three-finger gestures: while two or three pointers are down, their averaged
 * position scrolls the page view, and when one of them lifts, their averaged velocity may start a
 * fling. The reader holds the shared state: the lazily created VelocityTracker and the last
 * centroid in lastTouchX/lastTouchY. onTouchEvent returns whether the current gesture has been
 * taken as multi-finger.
 */
package com.Zalratec;

import android.view.MotionEvent;
import android.view.VelocityTracker;

final class MultiTouchHandler extends MultiFingerSlipDetector {

    private PDFReader reader;

    /**
     * Cap passed to computeCurrentVelocity.
     */
    private int maxVelocity;

    /**
     * A fling starts only when the averaged horizontal velocity is strictly above this in absolute
     * value.
     */
    private int minFlingVelocity;

    /**
     * Set at the first multi-finger step and reset only at ACTION_DOWN, so it stays true for the
     * rest of that gesture, single-finger events included.
     */
    private boolean handled = false;

    MultiTouchHandler(PDFReader pdfReader, int max, int flingVelocity) {
        super();
        this.reader = pdfReader;
        this.maxVelocity = max;
        this.minFlingVelocity = flingVelocity;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (this.reader.velocityTracker == null) {
            this.reader.velocityTracker = VelocityTracker.obtain();
        }
        // Every event is added, single-finger ones too, before the pointer count is checked.
        this.reader.velocityTracker.addMovement(event);
        int fingers = event.getPointerCount();
        float touchX = 0.0f;
        float touchY = 0.0f;
        // Centroid only for 2 or 3 pointers, e.g. (100,200) and (300,400) give (200,300);
        // otherwise touchX/touchY stay 0, and each use below is guarded by the same count check.
        if (fingers == 2 || fingers == 3) {
            float centerX = 0.0f;
            float centerY = 0.0f;
            for (int i = 0; i < fingers; i++) {
                centerX += event.getX(i);
                centerY += event.getY(i);
            }
            touchX = centerX / fingers;
            touchY = centerY / fingers;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                this.handled = false;
                // A new gesture stops page scrolling only while the annotation view is shown.
                if (this.reader.isAnnotationViewShown()) {
                    this.reader.pageView.stopScrolling();
                    break;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (fingers != 2 && fingers != 3) break;
                // Previous minus current centroid: fingers moving right by 10 give dx = -10 to
                // scrollByDelta.
                float dx = this.reader.lastTouchX - touchX;
                float dy = this.reader.lastTouchY - touchY;
                this.reader.pageView.scrollByDelta(dx, dy, false);
                this.reader.lastTouchX = touchX;
                this.reader.lastTouchY = touchY;
                this.handled = true;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (fingers == 2 || fingers == 3) {
                    if (this.reader.isAnnotationViewShown()) {
                        this.reader.pageView.stopScrolling();
                    }
                    // The centroid now includes the new finger, so it becomes the reference and
                    // the next move does not jump.
                    this.reader.lastTouchX = touchX;
                    this.reader.lastTouchY = touchY;
                    this.handled = true;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                if (fingers == 2 || fingers == 3) {
                    // At ACTION_POINTER_UP the count still includes the lifting finger, so fingers
                    // == 2 means two become one; velocities are per 2000 ms, capped at
                    // maxVelocity.
                    this.reader.velocityTracker.computeCurrentVelocity(2000, this.maxVelocity);
                    int pointerId = event.getPointerId(event.getActionIndex());
                    // The lifting pointer is read first and skipped in the loop, so each finger is
                    // counted once before dividing by fingers.
                    float xVelocity = this.reader.velocityTracker.getXVelocity(pointerId);
                    float yVelocity = this.reader.velocityTracker.getYVelocity(pointerId);
                    for (int i = 0; i < fingers; i++) {
                        if (i == event.getActionIndex()) continue;
                        int nextPointerId = event.getPointerId(i);
                        xVelocity += this.reader.velocityTracker.getXVelocity(nextPointerId);
                        yVelocity += this.reader.velocityTracker.getYVelocity(nextPointerId);
                    }
                    // E.g. horizontal velocities 800 and 1200 average to 1000.
                    int velocityX = (int) (xVelocity / fingers);
                    int velocityY = (int) (yVelocity / fingers);
                    this.reader.velocityTracker.clear();
                    // Only horizontal speed decides the fling; vertical velocity is just passed
                    // along.
                    if (Math.abs(velocityX) > minFlingVelocity) {
                        this.reader.pageView.startFling(velocityX, velocityY);
                    }
                    // The fingers that stay give the last position, so their next move does not
                    // jump by the change of centroid.
                    this.reader.lastTouchX = (touchX * fingers - event.getX(event.getActionIndex())) / (fingers - 1);
                    // E.g. three fingers with centroid x 200 and the lifted one at 50 give (600 -
                    // 50) / 2 = 275.
                    this.reader.lastTouchY = (touchY * fingers - event.getY(event.getActionIndex())) / (fingers - 1);
                    this.handled = true;
                    break;
                }
            }
        }
        return this.handled;
    }
}
