/*
 * Forwards pinch-zoom begin, scale and end events from a ScaleGestureDetector to the reader's page
 * view. Events are ignored while there is no page view.
 */
package com.Zalratec;

import android.view.ScaleGestureDetector;

final class PinchZoomListener implements ScaleGestureDetector.OnScaleGestureListener {

	private PDFReader reader;

	PinchZoomListener(PDFReader reader) {
		this.reader = reader;
	}

	public final boolean onScale(ScaleGestureDetector detector) {
		if (this.reader.pageView != null) {
			this.reader.pageView.handleScale(detector);
		}
		// Returning true marks the event as handled, so the detector measures the next scale
		// factor from this event.
		return true;
	}

	public final boolean onScaleBegin(ScaleGestureDetector detector) {
		if (this.reader.pageView != null) {
			this.reader.pageView.beginScale();
		}
		// Returning true lets the gesture go on even when there is no page view yet.
		return true;
	}

	public final void onScaleEnd(ScaleGestureDetector detector) {
		if (this.reader.pageView != null) {
			this.reader.pageView.endScale();
		}
	}
}
