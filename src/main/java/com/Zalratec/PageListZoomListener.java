/*
 * Drives pinch zoom of a PageListView by writing its scale, scaling and scaleStart fields
 * directly. onScaleBegin clears the remembered focus, stops any fling and reports to the reader;
 * each onScale multiplies and clamps the scale and scrolls by the part applied; onScaleEnd lays
 * out pages near curPage, redraws and reports the final scale. The scaling flag is true only
 * between begin and end.
 */
package com.Zalratec;

import android.view.ScaleGestureDetector;

/**
 * A scale gesture listener that clamps the view's scale to [1, 50] and scrolls the view
 * along with the focus of the two fingers on the screen
 */
final class PageListZoomListener implements ScaleGestureDetector.OnScaleGestureListener {
    private PageListView view;
    /**
     * Boxed Floats so that null can mean no focus has been recorded yet in this gesture.
     */
    private Float lastFocusX;
    private Float lastFocusY;

    PageListZoomListener(final PageListView view) {
        this.view = view;
    }

    @Override
    public boolean onScale(final ScaleGestureDetector detector) {
        final float scaleFactor = detector.getScaleFactor();

		// scaleBy is the ratio actually applied after clamping; from scale 40 a factor of 1.5
		// gives 60, clamped to 50, so scaleBy is 1.25. At a limit it is 1 and nothing scrolls.
		float lastscale = view.scale;
        view.scale *= scaleFactor;
        
        view.scale = Math.max(1.0f, Math.min(view.scale, 50.0f));
        
        
        float scaleBy = view.scale / lastscale;
        
        float offsetX = view.getScrollX();
        float offsetY = view.getScrollY();
        

        final float focusX = detector.getFocusX();
        final float focusY = detector.getFocusY();
        
        // The first event after onScaleBegin only records the focus. Later events scroll by
        // (scaleBy - 1) times the content position of the previous focus, keeping that point under
        // the fingers.
        if (lastFocusX != null && lastFocusY != null) {
            // With scrollX 100, a previous focusX of 50 and scaleBy 1.1, the content point is 150
            // and the view scrolls by 15, since that point moves from 150 to 165 when the content
            // grows by 10 percent.
            offsetX += lastFocusX;
            offsetY += lastFocusY;
            float scrollX = (scaleBy - 1) * offsetX;
            float scrollY = (scaleBy - 1) * offsetY;
            view.scrollByDelta(scrollX, scrollY);
        }
        
        // Stored after the scroll, so the next event measures from this focus.
        lastFocusX = focusX;
        lastFocusY = focusY;
        // Returning true tells ScaleGestureDetector the factor was used, so the next
        // getScaleFactor is relative to this event rather than accumulated.
        return true;
    }

    @Override
    public boolean onScaleBegin(final ScaleGestureDetector detector) {
        // Cleared so the first onScale of a new gesture does not scroll from the last gesture's
        // focus.
        lastFocusX = null;
        lastFocusY = null;
        view.scaling = true;
        view.scaleStart = view.scale;
        // Stops any fling so it does not fight the zoom scroll.
        view.scroller.abortAnimation();
        
        view.reader.onScaleBegin(view.scale);

        // Returning true lets the detector go on with the gesture; false would end it here.
        return true;
    }

    @Override
    public void onScaleEnd(final ScaleGestureDetector detector) {
    	PageListView.DebugView("onScaleEnd scaleRatio" + view.scale);
        
        // Pages are laid out again at the final scale only when the gesture ends.
        view.prepareNearbyPages(view.curPage);
        view.invalidate();
        
        view.scaling = false;

        view.reader.onScaleEnd(view.scale);
    }
}
