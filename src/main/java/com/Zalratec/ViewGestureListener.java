package com.Zalratec;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture callbacks for a PageListView. Only double tap, long press and single tap up act; every other
 * callback returns false so the event is not consumed.
 */
final class ViewGestureListener
        extends GestureDetector.SimpleOnGestureListener {
    private PageListView view;

    ViewGestureListener(PageListView gestureView) {
        this.view = gestureView;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        // In Selecting mode a double tap is consumed without resetting zoom or scroll.
        if (this.view.getViewMode() == InteractionMode.Selecting) {
            return true;
        }
        // Resets zoom to 1 and scroll to the origin, then prepares the pages around curPage for
        // the new scale before redrawing.
        this.view.scale = 1.0f;
        this.view.scrollTo(0, 0);
        this.view.prepareNearbyPages(this.view.curPage);
        this.view.invalidate();
        return true;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2,
                                 float velocityX, float velocityY) {
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        // Selection needs scrolling enabled and no load in progress. Touch coordinates are
        // relative to the view, so the scroll offset is added to get content coordinates.
        if (this.view.scrollEnabled && !this.view.isSelecting()) {
            this.view.toPageX(e.getX() + this.view.getScrollX());
            this.view.toPageY(e.getY() + this.view.getScrollY());
        }
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2,
                                  float distanceX, float distanceY) {
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent e) {
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        // A tap while selecting clears the selection; the tap is always consumed.
        if (this.view.isSelecting()) {
            this.view.clearSelection();
        }
        return true;
    }
}
