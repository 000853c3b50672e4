/*
 * Shows a PDF document one page at a time and turns pages by horizontal drags and flings. A drag
 * moves the scroll position within the current page's limits, plus up to one view width toward a
 * neighbouring page. On release, the view either snaps back or animates on the Scroller to a fixed
 * position beside the current page. When that animation ends at the neighbour's position,
 * computeScroll makes the neighbour current and jumps to its matching edge. onDraw draws the
 * previous, current and next pages, shifting the neighbours so the jump does not show. Touch
 * handling also covers text-selection mode: handle hit-testing, the selection menu flag and
 * clearing the selection through the reader.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Scroller;

/**
 * Scroll coordinates are content coordinates, and each page has its own scaled offset inside them;
 * neighbour pages are not drawn at their own offsets but shifted to sit beside the current page
 * with an 8 px gap.
 */
public final class PageListView extends ReaderPageView{
    private int viewHeight = 0;
    private int viewWidth = 0;

	/**
	 * Duration in milliseconds of every snap-back or page-turn animation started on the scroller
	 * when a drag ends.
	 */
	private int flingDuration = 250;

	boolean scaling = false;
    float scaleStart = 1.0f;
    /**
     * Current zoom factor behind every scaled page measurement in this view; prepareNearbyPages
     * passes it to each laid-out page through setZoom.
     */
    float scale = 1.0f;

    /**
     * Fraction of the view width a drag must pass beyond the current page's edge to turn the page
     * without a fling; with a 1080 px wide view that is 540 px.
     */
    private float flingRatio = 0.5f;
	
    PageRenderer pages[];
    /**
     * Index of the page that scroll limits and snap targets are computed from; setCurPageID keeps
     * it between 0 and page count minus one.
     */
    int curPage = 0;

    private InteractionMode viewMode = InteractionMode.Viewing;
    boolean scrollEnabled = true;

    private boolean selectMenuShown = false;
    private TextSelector textSelector = null;
    private Rect scratchRect = null;
    String selectedText = "";
    private SelectionHandle startHandle = null;
    private SelectionHandle endHandle = null;
    private SelectionHandle activeHandle = null;
    private PointF startPoint = null;
    private PointF endPoint = null;
    private Bitmap selectBarBitmap = null;
    RectF selectionRect = null;

    private Rect clipBounds = new Rect();
    /**
     * Set on the first draw that reaches a visible page, so reader.notifyStop is called only once
     * until the flag is cleared.
     */
    boolean pageRenderStarted = false;

    Scroller scroller;

    private int downX;
    private int downY;
    private boolean dragging = false;
    private VelocityTracker velocityTracker;

	/**
	 * Pointer whose movement drives scrolling; -1 means none, and it is reset when a drag ends.
	 */
	private int activePointerId = -1;
    private boolean multiTouch = false;
    /**
     * True from a down event until the finger moves at least touchSlop; ACTION_UP reports a single
     * tap only while this is still true.
     */
    private boolean singleTapPossible;
	
	PDFReader reader;
	
	CharRect[][] tiles;
    AsyncTask loadTask;
    private PdfDocumentManager documentManager;


    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private ScaleGestureDetector.OnScaleGestureListener scaleListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    private GestureDetector gestureDetector;

    public PageListView(PDFReader pdfreader, PdfDocumentManager documentManager) {
    	super(pdfreader.activity);
    	reader = pdfreader;
    	this.documentManager = documentManager;

        // The zoom listener and the gesture listener both receive this view, and onTouchEvent
        // feeds every event to both detectors before its own handling.
        scaleListener = new PageListZoomListener(this);
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        gestureListener = new ViewGestureListener(this);
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        
        if (textSelector == null) {
            textSelector = new TextSelector();
        }
        // The true/false argument tells the start selection handle apart from the end handle; both
        // get their bitmap later through setSelectBarBitmap.
        startHandle = new SelectionHandle(true);
        endHandle = new SelectionHandle(false);
        scratchRect = new Rect();

        scroller = new Scroller(getContext());
        // Without a context, fixed slop and fling limits are used instead of the scaled platform
        // values, so drag detection still has thresholds.
        if (getContext() != null) {
            final ViewConfiguration configuration = ViewConfiguration.get(getContext());
            touchSlop = configuration.getScaledTouchSlop();
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        } else {
            touchSlop = 10;
            minFlingVelocity = 0;
            maxFlingVelocity = 20;
        }
    }

    // debug trace hook, intentionally empty
    static void DebugView(String msg) {
    }
    
    @Override
    protected void onAttachedToWindow(){
    	super.onAttachedToWindow();
    }
    
	
	public int getScrollYOffset() {
		return getScrollY();
	}
    /*********************
     *
     * Public Interface
     *
     *********************/

    @Override
    public void setViewSize(int width, int height) {
    	// Stores the size that every page-fit, centering and scroll-limit calculation reads, and
    	// passes it to the text selector.
    	viewWidth = width;
    	viewHeight = height;
    	if(textSelector != null)
    		textSelector.setViewSize(viewWidth, viewHeight);
	}

    public int getViewHeight(){
    	return viewHeight;
    }
    
    public int getViewWidth(){
    	return viewWidth;
    }
    
    /**
     * The view width and height are forwarded to setViewSize before the nearby pages are laid out
     * again.
     */
    @Override
    protected void setDefinedViewSize(int w, int h)
    {
		    DebugView("setDefinedViewSize, width=" + w + " height=" + h);
	        // The new size has to be stored before prepareNearbyPages runs, because page layout
	        // and centering margins are computed from it.
	        setViewSize(w, h);
	        
	        try	{
		        // Until the document is ready, only the size is stored; after that, nearby pages
		        // are laid out again, a pending selection menu is shown again, and the reader is
		        // told the current page.
		        if (reader.documentReady) {
		            prepareNearbyPages(curPage);
	                if(isSelecting()) {
	                    if(selectedText.length() > 0) {
	                        showSelectMenu();
	                    }
	                }
		            reader.onPageChanged(-1, curPage);
		            invalidate();
		        }
		        // If pages has not been set, looking up pages[curPage] for this message throws
		        // NullPointerException, which the catch below reports.
		        DebugView("setDefinedViewSize pageSpanX:" +  pages[curPage].getExtraRight());
	        }
	        catch (NullPointerException e)	{
	        	reader.reportException(e);
	        	DebugView(e.getMessage());
	        }
	        
    	
    }
    
    private int getLastPageRight() {
        // Scaled right edge of the last page, looked up by the reader's page count.
        return pages[reader.getPageCount() - 1].getScaledRight();
    }

    @Override
    public void computeScroll() {
    	super.computeScroll();
    	
    	DebugView("computeScroll ... scrollX=" +  scroller.getCurrX() + " final x=" + scroller.getFinalX());
    	
    	// Scroll animation is ignored until the document is ready, because the page lookups below
    	// need the pages array.
    	if(!reader.documentReady)
    		return;
    	
        // computeScrollOffset advances the animation and returns true while it still has a
        // position to apply.
        if (scroller.computeScrollOffset()) {
        	DebugView("computeScroll, scroll to: x = " +  scroller.getCurrX() + ", y = " + scroller.getCurrY());
            scrollTo(scroller.getCurrX(), scroller.getCurrY());

        	// The second call returns false once the animation has reached its end, so the page
        	// switch below happens only after the final position has been applied.
        	if (!scroller.computeScrollOffset())
        	{
	        	PageRenderer page = pages[curPage];

        		// Ending exactly at the next-page position means a page turn forward: the next
        		// page becomes current and the view jumps to its left scroll, where onDraw had
        		// already shown it.
        		if(scroller.getCurrX() == getNextPageScroll(page)) {
        			setCurPageID(curPage + 1);
       			 	scrollTo(getPageLeftScroll(pages[curPage]), scroller.getCurrY());
        		}
        		else
        		if(scroller.getCurrX() == getPrevPageScroll(page)) {
        			// Ending at the previous-page position turns back, and the view jumps to the
        			// new current page's right scroll, so a wide page shows its right edge.
        			setCurPageID(curPage - 1);
       			 	scrollTo(getPageRightScroll(pages[curPage]), scroller.getCurrY());
        		}
        	}
            
            // Redraws and reports progress on every animation step, including the steps that only
            // snap back within the page.
            invalidate();
            reader.onScroll(getScrollProgress());
        }
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {
        if(!reader.documentReady)
            return;
        //立即显示当前页和前一页、下一页
        int firstpage = curPage;
        // Draws at most three pages, the current one and one on each side, clamped at the first
        // and last page.
        if(firstpage>0)    {
            firstpage--;
        }
        int lastpage = curPage;
        if(lastpage < pages.length-1)
        {
            lastpage++;
        }
        Rect pageRect = new Rect();
        for(int i = firstpage; i <= lastpage; i++) {
            PageRenderer page = pages[i];
            if(page==null)
                continue;
            int pagespanx = 0;
            // clipBounds is reset to the visible viewport on each pass, because intersect below
            // shrinks it to the part of the previous page that was visible.
            clipBounds.set(getScrollX(), getScrollY(), getScrollX() + getViewWidth(),
                getScrollY() + getViewHeight());
            pageRect.set(page.scaledOffsetX(scale), page.scaledOffsetY(scale),
                page.scaledRightAt(scale), page.scaledBottomAt(scale));
            // The current page is drawn at its own offset; when curPage is the first or last page,
            // this branch is taken before the neighbour branches.
            if(i == curPage) {
            	pagespanx = 0;
            }
            else if(i == lastpage)
            {
                // Puts the next page's left edge at the current page's next-page scroll position,
                // plus centering margin if the page is narrower than the view. When the animation
                // reaches getNextPageScroll, the next page is already in place, for example
                // centered when it fits.
                int scrollx = 8 + Math.max(getViewWidth() - page.scaledWidthAt(scale), 0)/2;
                if(pages[curPage].scaledWidthAt(scale)>getViewWidth()) {
                    scrollx+=pages[curPage].scaledRightAt(scale);
                }
                else {
                    scrollx+=(pages[curPage].scaledOffsetX(scale)-(getViewWidth()-pages[curPage].scaledWidthAt(scale))/2+getViewWidth());
                }
                scrollx -= page.scaledOffsetX(scale);
                pagespanx += scrollx;
                pageRect.offset(scrollx, 0);
            }
            else if(i == firstpage)
            {
                // Places the previous page to the left of the current page's left scroll by one
                // page width plus its left centering margin plus 8 px, so it comes into view as
                // the scroll goes below getPageLeftScroll.
                int scrollx = 8;
                if(getViewWidth()>page.scaledWidthAt(scale)) {
                    scrollx += getViewWidth()-(getViewWidth()-page.scaledWidthAt(scale))/2;
                }
                else {
                    scrollx += page.scaledWidthAt(scale);
                }
                scrollx -= getPageLeftScroll(pages[curPage]);
                scrollx += page.scaledOffsetX(scale);
                pagespanx += scrollx;
                pageRect.offset(-scrollx, 0);
            }
            
            DebugView("pageRect = " +  pageRect + ", mDrawClipBounds = "
                + clipBounds);
            // intersect turns clipBounds into the visible part of the page; pages wholly off
            // screen are skipped.
            if (!clipBounds.intersect(pageRect)) {
                continue;
            }
            if(!pageRenderStarted) {
                pageRenderStarted = true;
                reader.notifyStop();
            }
            // The clip is saved and restored around each page, so one page's clip never limits the
            // next.
            int count = canvas.save();
            canvas.clipRect(clipBounds);
            // pagespanx passes on the horizontal shift applied to a neighbour page, or 0 for the
            // current page.
            page.draw(canvas, pageRect, clipBounds, scale, pagespanx);
            canvas.restoreToCount(count);
        }
		super.onDraw(canvas);
    }

    @Override
    public void clear() {
    	// Releases every non-null page renderer up to the reader's page count, then stops any
    	// tracking and animation so no scroll continues after clearing.
    	if(pages != null) {
		    for(int i=0; i<reader.getPageCount(); i++) {
	    		if(pages[i] != null) {
                    pages[i].release();
	    		}
		    }
    	}
	    
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }

        if (scroller != null) {
            scroller.abortAnimation();
            scroller.forceFinished(true);
        }
    }

    @Override
    public void setPages(PageRenderer[] renderers)
    {
    	DebugView("initLayout-mPageCount:" + reader.getPageCount());
		// The document load task runs on the UI thread: directly when already on the main looper,
		// otherwise posted through the activity.
		Runnable runnable = new DocumentLoadTask(this, renderers);
		if (Looper.myLooper() == Looper.getMainLooper()) {
		    runnable.run();
		} else {
			reader.activity.runOnUiThread(runnable);
		}
    }
    
    /**
     * Lays out pages within two of pageId, clamped to the array, at the current zoom. It also
     * gives each page centering margins computed at scale 1.0.
     */
    final void prepareNearbyPages(int pageId) {
        if(pages == null)
            return;
        
        int startPrecacheId = Math.max(pageId - 2, 0);
        int endPrecacheId = Math.min(pageId + 2, pages.length - 1);
        startPrecacheId = Math.max(pageId-2, 0);
        for (int i = startPrecacheId; i <= pageId+2; i++) {
        	if (i >= pages.length)
        		break;
        	
        	PageRenderer page = pages[i];
        	if((i < startPrecacheId || i > endPrecacheId) ) {
                page.release();
        		continue;
        	}
            // Fits the page into the current view size before zooming; prepareNearbyPages needs
            // setViewSize to have run first.
            page.updateLayout(1, getViewWidth(), getViewHeight(), 0, 0);
            
            page.setZoom(scale, true);
	        
    	    int pageSpanY;
    	    int pageSpanX;
	
	        // Half the spare space on each axis at unit scale; for a 1080x1920 view and a
	        // 1000x1400 page, this is 40 horizontally and 260 vertically.
	        pageSpanY = (getViewHeight() - page.scaledHeightAt(1.0f)) / 2;
	        pageSpanX = (getViewWidth() - page.scaledWidthAt(1.0f)) / 2;
	
	        // Extra bottom and right space is only ever non-negative, while the offset below keeps
	        // a negative span when the page is larger than the view.
	        if (pageSpanY > 0)
	        	page.setExtraBottom(pageSpanY);
	        else
	        	page.setExtraBottom(0);
	        
	        if (pageSpanX > 0)
	        	page.setExtraRight(pageSpanX);
	        else
	        	page.setExtraRight(0);
	        
	        page.setOffset(pageSpanX, pageSpanY);
	        DebugView("Page i:" + i + " getPageLeftX:" + page.getOffsetX() + " getPageSpanX:" + page.getExtraRight());
       
        }
    }
    
    
	/**
	 * Progress is 0 on the first page, 1 on the last, and otherwise curPage divided by page count;
	 * with 10 pages, page 3 gives 0.3.
	 */
	private float getScrollProgress() {
		int progress = curPage;
		if(progress == pages.length-1)
			return 1.0f;
		else if(progress == 0)
			return 0.0f;
		return (float)progress/(float)pages.length;
	}
	
	private PageRenderer getPrePage() {
		if(curPage > 0)
			return pages[curPage-1];
		else 
			return null;
	}
	
	private PageRenderer getNextPage() {
		if(curPage < pages.length-1)
			return pages[curPage+1];
		else 
			return null;
	}
	

    int getPageRightScroll(final PageRenderer page) {
        // Scroll x that shows the page's right side. A page that fits is centered, for example
        // offset 40, width 920 in a 1000 px view gives 40 - 40 = 0. A wider page is aligned so its
        // right edge meets the view's right edge.
        return page.scaledWidthAt(scale) <= getViewWidth() ? page.scaledOffsetX(scale) - (getViewWidth() - page.scaledWidthAt(scale)) / 2
                : Math.max(page.scaledRightAt(scale) - getViewWidth(), page.scaledOffsetX(scale));
    }

	private int getPageLeftScroll(final PageRenderer page) {
        // Same as getPageRightScroll for a page that fits; for a wider page it takes the smaller
        // bound, which shows the page's left edge.
        return page.scaledWidthAt(scale) <= getViewWidth() ? page.scaledOffsetX(scale) - (getViewWidth() - page.scaledWidthAt(scale)) / 2
                : Math.min(page.scaledRightAt(scale) - getViewWidth(), page.scaledOffsetX(scale));
	}
	private int getNextPageScroll(final PageRenderer page) {
		// Scroll x at which the next page lies fully in view: one view width plus 8 px past the
		// centered position, or 8 px past the right edge of a wide page. computeScroll compares
		// the finished animation against this exact value.
		int margin = 8;
        return page.scaledWidthAt(scale) <= getViewWidth() ? page.scaledOffsetX(scale) - (getViewWidth() - page.scaledWidthAt(scale)) / 2
                 + getViewWidth() + margin: page.scaledRightAt(scale) + margin;
	}
	
	private int getPrevPageScroll(final PageRenderer page) {
		int margin = 8;
		// Equals the left scroll minus one view width minus 8 px, the mirror of getNextPageScroll
		// used for turning back.
		return -(getViewWidth() + margin - getPageLeftScroll(page));
	}
	
    /**
     * Moves the scroll by a finger delta, clamped to the current page's range. A side that has a
     * neighbour page is widened by one view width, so the user can drag up to a full screen into
     * that page. It always returns false.
     */
    public boolean scrollByDelta(float dx, float dy) {
        int scrollMinX = 0;
        int scrollMaxX = 0;
        int scrollMinY = 0;
        int scrollMaxY = 0;

        reader.onScroll(getScrollProgress());

        PageRenderer page = pages[curPage];

        // A page narrower than the view has one allowed x, its centered position; a wider one can
        // scroll between its left and right alignments. The vertical case below follows the same
        // rule.
        if (page.scaledWidthAt(scale) <= getViewWidth()) {
            int x = page.scaledOffsetX(scale) - (getViewWidth() - page.scaledWidthAt(scale)) / 2;
            scrollMaxX = scrollMinX = x;
        } else {
            int x1 = page.scaledOffsetX(scale);
            int x2 = page.scaledRightAt(scale) - getViewWidth();
            scrollMinX = Math.min(x2, x1);
            scrollMaxX = Math.max(x2, x1);
        }

        if (page.scaledHeightAt(scale) <= getViewHeight()) {
            int y = page.scaledOffsetY(scale) - (getViewHeight() - page.scaledHeightAt(scale)) / 2;
            scrollMaxY = scrollMinY = y;
        } else {
            int y1 = page.scaledOffsetY(scale);
            int y2 = page.scaledBottomAt(scale) - getViewHeight();
            scrollMinY = Math.min(y2, y1);
            scrollMaxY = Math.max(y2, y1);
        }

        // There is no extra room before the first page or after the last, so the drag stops at the
        // document's ends.
        if(getPrePage() == null)
	        scrollMinX -= 0;
	    else
	        scrollMinX -= getViewWidth();
		if(getNextPage() == null)
	        scrollMaxX += 0;
		else
	        scrollMaxX += getViewWidth();

	    float destX = getScrollX() + dx;
	    float destY = getScrollY() + dy;
	
	    scrollTo((int) Math.max(scrollMinX, Math.min(destX, scrollMaxX)),
	        (int) Math.max(scrollMinY, Math.min(destY, scrollMaxY)));
	
	    return false;
	}

	
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
    	if(!reader.documentReady)
    		return false;
    	
        // The zoom and gesture detectors and the base class see every event, even those consumed
        // below while an animation runs.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        super.onTouchEvent(event);
        
        int action = event.getAction();
        
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        // While a snap or page-turn animation is running, touches are consumed without effect, so
        // the animation always finishes and computeScroll can switch pages.
        if (false == scroller.isFinished()) {
            return true;
        }

        try	{
            switch (action & MotionEvent.ACTION_MASK) {
	            case MotionEvent.ACTION_DOWN:{
					// Down positions are in view coordinates; handle hit tests add the scroll
					// position to work in content coordinates.
					downX = (int) event.getX();
					downY = (int) event.getY();
	                activePointerId = event.getPointerId(0);
	                multiTouch = false;
	
	                DebugView("ACTION_DOWN x:" + event.getX() + ", y:" + event.getY() + ", singleTapPossiable:" + singleTapPossible);
	
	                if(isSelecting()) {
	                    // Touching down in selection mode clears the menu flag and tells the
	                    // reader, so the menu can be shown again on release.
	                    if(selectMenuShown) {
	                        selectMenuShown = false;
	                        reader.notifyAction21();
	                    }
	                    if (startHandle.hitTest(downX + getScrollX(), downY + getScrollY())) {
	                        activeHandle = startHandle;
	                        break;
	                    }
	                    if (endHandle.hitTest(downX + getScrollX(), downY + getScrollY())) {
	                        activeHandle = endHandle;
	                        break;
	                    }
	                    activeHandle = null;
	                }
	                else {
	                	// A single tap is possible only when no animation was running at touch
	                	// down.
	                	singleTapPossible = scroller.isFinished();
	                }
	                	
	                if (false == scroller.isFinished()) {
	                    scroller.abortAnimation();
	                    scrollTo(scroller.getFinalX(), scroller.getFinalY());
	                    postInvalidate();
	                }
	                break;
	            }
	
	            case MotionEvent.ACTION_MOVE: {
	                int pointerIndex = event.findPointerIndex(activePointerId);
	                // Movement follows only the pointer from the down event and stops once a
	                // second finger has gone down, leaving pinches to the zoom detector.
	                if (pointerIndex != -1 && false == multiTouch) {
	                    int y = (int) event.getY(pointerIndex);
	                    int x = (int) event.getX(pointerIndex);
	                    
	                    if (isSelecting() && activeHandle != null) {
	                        x = x + getScrollX();
	                        // Dragging a selection handle works in content coordinates with the
	                        // point lifted 50 px, and the break leaves the switch so the page does
	                        // not scroll.
	                        y = y + getScrollY() - 50;
	                        if (activeHandle.equals(startHandle)) {
	                            toPageX(x);
	                            toPageY(y);
	                            break;
	                        } else {
	                            toPageX(x);
	                            toPageY(y);
	                            break;
	                        }
	                    }
	                    else {
		                    if(Math.abs(event.getX() - downX) >= touchSlop ||
		                    	Math.abs(event.getY() - downY) >= touchSlop) {
		                    	singleTapPossible = false;
		                    }
	                    }

	                    // Deltas are the down point minus the current point, so moving the finger
	                    // left gives a positive dx and scrolls toward the next page.
	                    int dy = downY - y;
	                    int dx = downX - x;
	
	                    // Dragging starts only past touchSlop. The parent is then told not to
	                    // intercept, and the first delta is reduced by the slop so the content
	                    // does not jump by that distance.
	                    if (dragging == false
	                            && (Math.abs(dy) > touchSlop || Math.abs(dx) > touchSlop)) {
	                        ViewParent parent = getParent();
	                        if (parent != null) {
	                            parent.requestDisallowInterceptTouchEvent(true);
	                        }
	                        dragging = true;
	                        if (dy > 0) {
	                            dy -= touchSlop;
	                        } else {
	                            dy += touchSlop;
	                        }
	
	                        if (dx > 0) {
	                            dx -= touchSlop;
	                        } else {
	                            dx += touchSlop;
	                        }
	                    }
	                    
	                    // The down point is moved to the current point on every drag step, so each
	                    // later delta covers only the movement since the last event.
	                    if(dragging == true) {
		                    downY = y;
		                    downX = x;
		
		                    reader.onScrollBegin(getScrollProgress());
		
				            scrollByDelta(dx, dy);
	                    }
	                }
	                break;
	            }
	
	
	            case MotionEvent.ACTION_POINTER_DOWN:
	                // Once a second finger lands, movement and the single tap are ignored until
	                // the next ACTION_DOWN resets this flag.
	                multiTouch = true;
	                break;

	            case MotionEvent.ACTION_POINTER_UP:
	                // Lifting a secondary finger while selecting ends the selection step: the menu
	                // is shown if text was selected, otherwise the selection is cleared.
	                if (isSelecting())
	                {
	                    if(selectedText.length() > 0) {
	                        showSelectMenu();
	                    }
                        else {
                            clearSelection();
                        }
                        invalidate();
	                }
	                break;
	
	            case MotionEvent.ACTION_CANCEL:
	                // A cancelled gesture stops dragging but starts no snap animation, so the
	                // scroll stays where it was.
	                dragging = false;
	                break;
	
	            case MotionEvent.ACTION_UP:
	            	DebugView("Event:" + "MotionEvent.ACTION_UP" 
	            		+ ", is select mode:" + isSelecting() + " select text len:" + selectedText.length());
	                
	                if (isSelecting())
	                {
	                    if(selectedText.length() > 0) {
	                        showSelectMenu();
	                    }
                        else {
                            clearSelection();
                        }
                        invalidate();
	                }
	                else if(dragging == true) {
		                // Velocity is in pixels per second; a negative vx means a leftward fling,
		                // toward the next page.
		                velocityTracker.computeCurrentVelocity(1000);
		                float vx = velocityTracker.getXVelocity();
		
		                reader.onScrollEnd(getScrollProgress());
		                
		                PageRenderer page = pages[curPage];
		                // Past the right edge and not on the last page: turning forward needs an
		                // overshoot beyond flingRatio of the view width or a fast enough leftward
		                // fling. Otherwise the view snaps back to the right scroll.
		                if (getScrollX() > getPageRightScroll(page) && curPage < reader.getPageCount() - 1) {
		                    // scroll to next
		                	if(getScrollX() > getPageRightScroll(page) + flingRatio * getViewWidth()
		                    	|| vx < -minFlingVelocity){
		                    	// Before a page turn, pending tile loading is cancelled and any
		                    	// selection is cleared, since both belong to the page being left.
		                    	cancelLoading();
                                if (isSelecting()) {
                                    clearSelection();
                                }
		                		int destX = getNextPageScroll(page);
		                    	scroller.startScroll(getScrollX(), getScrollY(), destX-getScrollX(), 0, flingDuration);
		                	}
		                	else {
		                        int targetX = getPageRightScroll(page);
		                        scroller.startScroll(getScrollX(), getScrollY(), targetX - getScrollX(), 0, flingDuration);
		                	}
		                }
		                else
		                if (curPage > 0 && getScrollX() < getPageLeftScroll(page)) {
		                    // Mirror of the forward case: back past the left edge by flingRatio of
		                    // the view width, or a rightward fling, turns to the previous page;
		                    // otherwise the view snaps back to the left scroll.
		                    if(getScrollX() <= getPageLeftScroll(page) - flingRatio * getViewWidth()
		                        	|| vx > minFlingVelocity){
		                    	cancelLoading();
                                if (isSelecting()) {
                                    clearSelection();
                                }
		                		int destX = getPrevPageScroll(page);
		                    	scroller.startScroll(getScrollX(), getScrollY(), destX-getScrollX(), 0, flingDuration);
		                	}
		                	else {
		                        int targetX = getPageLeftScroll(page);
		                        scroller.startScroll(getScrollX(), getScrollY(), targetX - getScrollX(), 0, flingDuration);
		                	}
		                }
		
		                // A release within the page's own range starts no animation; the drag
		                // simply ends where it is.
		                activePointerId = -1;
		                dragging = false;
		
		                postInvalidate();
	                }                
	                else if(!multiTouch && singleTapPossible) {
	                	// A tap is reported only without a drag, without a second finger, and
	                	// without movement past touchSlop since touch down.
	                	reader.onSingleTap(downX, downY);
	                }
	
	                // The tracker is recycled after every up event and obtained again on the next
	                // event.
	                if (velocityTracker != null) {
	                    velocityTracker.clear();
	                    velocityTracker.recycle();
	                    velocityTracker = null;
	                }
	                
	                break;
        	}
            return true;
        }
        catch (Throwable t) {
            // Any failure while handling the event is reported to the reader, and the event is
            // returned as not handled.
            reader.reportException(t);
        }

        return false;
    }

    @Override
    public void saveState(Bundle state) {
        DebugView("pdf position:" + curPage);
        // Only the current page index is saved, under the key "Position".
        state.putInt("Position", curPage);
    }

    @Override
    public boolean isTextSelected() {
        return false;
    }

    @Override
    public boolean isAtTop() {
        // Checks the horizontal scroll position against 0, not the vertical one.
        return getScrollX() == 0;
    }

    public InteractionMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(InteractionMode mode) {
        // The reader is notified only on a change into Selecting mode, not on repeated sets or
        // when leaving it.
        if (viewMode != mode)
        {
            if(mode == InteractionMode.Selecting)
                reader.notifyAction22();
        }
        viewMode = mode;
    }

    @Override
    public void clearSelection() {
        // Resets selection state and the menu flag, returns to Viewing without the Selecting
        // notice, and tells the reader.
        selectionRect = null;
        selectedText = "";
        selectMenuShown = false;
        setViewMode(InteractionMode.Viewing);
        reader.notifyAction23();
        postInvalidate();
    }

    private void cancelLoading() {
        if(loadTask != null) {
        	// Cancels the load task with interruption allowed and drops loaded tiles, so the next
        	// page starts without the old results.
        	loadTask.cancel(true);
        	loadTask = null;     	
        }
                
        tiles = null;
    }

    @Override
    public boolean isSelecting() {
        return viewMode == InteractionMode.Selecting;
    }

    private void showSelectMenu() {
        // Shows at most once until ACTION_DOWN or clearSelection resets the flag.
        if (selectMenuShown)
            return;


        // Sets the flag so the menu is handled once per selection, until ACTION_DOWN or
        // clearSelection clears it.
        selectMenuShown = true;
        Rect rect = new Rect();
        PointF start = null;
        PointF end = null;
        DebugView("showSelectMenu, mSelectTopPoint=" + start + " mSelectBottomPoint=" + end 
            + " getScrollX()=" + getScrollX() + " getScrollY()=" + getScrollY()
            + " rect.top=" + rect.top + " left=" + rect.left + " bottom=" + rect.bottom
            + " right=" + rect.right);

    }

    @Override
    public void setSelectBarBitmap(Bitmap bitmap) {
        selectBarBitmap = bitmap;

        // The bitmap is stored even when the handles are missing; it is applied to both handles
        // only when both exist.
        if (startHandle == null || endHandle == null) {
            return;
        }

        startHandle.setBitmap(bitmap);
        endHandle.setBitmap(bitmap);
    }


    float toPageX(float x) {
		// Converts a content x to page units of the current page by removing its offset and
		// dividing by its fit scale.
		PageRenderer page = pages[curPage];
		float scale = page.getFitScale();
        float pagex = (x - page.getOffsetX()) / scale;
        return pagex;
    }

    float toPageY(float y) {
		// The vertical conversion subtracts the offset scaled by the fit scale, unlike toPageX,
		// which uses the offset as it is.
		PageRenderer page = pages[curPage];
		float scale = page.getFitScale();
        float pagey = (y - page.scaledOffsetY(scale)) / scale;
        return pagey;
    }

	@Override
	public void gotoPage(int page) {
		if(!reader.documentReady)
			return;
		    
		DebugView(" seekPage:" + page);
	
	    try {
	    	// Jumping to a page first drops pending loading and any selection, since both belong
	    	// to the page being left.
	    	cancelLoading();
            if (isSelecting()) {
                clearSelection();
            }
            setCurPageID(page);
	        // The target page is shown at its right scroll at the top; for a page that fits, this
	        // is centered.
	        scrollTo(getPageRightScroll(pages[curPage]), 0);
	        postInvalidate();
	    }
	    catch (Throwable t) {
	        reader.reportException(t);
	    }
	
	    return;
	}

    @Override
    public void setCurPageID(int pageID) {
        // Out-of-range IDs are clamped, for example -3 gives 0, and 12 with 10 pages gives 9.
        if(pageID <= 0) {
            curPage = 0;
        }
        else if(pageID >= reader.getPageCount()) {
            curPage = reader.getPageCount() - 1;
        }
        else {
            curPage = pageID;
        }

        // Each page change lays out the pages around the new one before the reader is told; -1 is
        // always passed as the first argument.
        prepareNearbyPages(curPage);

        DebugView("setCurPageID, org:" + pageID + ", real:" + curPage);
        reader.onPageChanged(-1, curPage);
    }

    @Override
    public int getCurPageID() {
        return  curPage;
    }
}
