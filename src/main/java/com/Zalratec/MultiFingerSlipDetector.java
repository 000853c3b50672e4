/*
 * Abstract base with one hook: subclasses receive each MotionEvent and decide on their own whether
 * a multi-finger scroll or fling is under way.
 */
package com.Zalratec;

import android.view.MotionEvent;

/**
 * Detects scrolls and flings made with several fingers. The views hand it every touch event, and
 * a true result means the event was used.
 */
public abstract class MultiFingerSlipDetector {
	public abstract boolean onTouchEvent(MotionEvent event);
}
