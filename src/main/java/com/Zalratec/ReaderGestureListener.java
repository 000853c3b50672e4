/*
 * Routes tap-up, confirmed single tap and long press events from a GestureDetector to the scroll
 * view. Double taps are consumed without action, and the other gestures are left unhandled.
 */
package com.Zalratec;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class ReaderGestureListener extends GestureDetector.SimpleOnGestureListener {
	private PDFScrollView owner;

	ReaderGestureListener(PDFScrollView owner) {
		this.owner = owner;
	}

	public final boolean onSingleTapUp(MotionEvent e) {
		this.owner.handleSingleTapUp(e);
		return true;
	}

	public final boolean onDoubleTap(MotionEvent e) {
		// Returning true consumes the double tap without doing anything else.
		return true;
	}

	public final boolean onDown(MotionEvent e) {
		// What onDown returns feeds into what GestureDetector.onTouchEvent reports as handled for
		// the down event.
		return false;
	}

	public final void onShowPress(MotionEvent e) {

	}

	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public final void onLongPress(MotionEvent e) {
		this.owner.handleLongPress(e);
	}

	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	public final boolean onSingleTapConfirmed(MotionEvent e) {
		// The scroll view's answer tells the detector whether the confirmed tap was handled.
		return this.owner.handleSingleTapConfirmed(e);
	}

	public final boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
}
