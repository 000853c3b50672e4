/*
 * A vertically scrolling, zoomable document view that stacks pages one under another. It turns
 * touch input into scrolling, flinging, pinch zoom, selection of text, images and annotations, and
 * moving between search hits. Each touch event goes through a multi-finger detector, a scale
 * detector and a gesture detector before onTouchEvent does its own drag and fling tracking. A
 * Scroller animates flings, and computeScroll clamps the position, reports progress to reader and
 * requests or releases page renders. Selection and search work runs as tasks on taskExecutor,
 * whose results come back to the main thread and are drawn by onDraw. Drawing, touch and scroll
 * handling return early until applyPages, reached through setPages, marks the document ready.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Scroller;

import com.Zalratec.annotation.AnnotationTool;
import com.Zalratec.annotation.QuadMarkupTool;
import com.Zalratec.annotation.StrikeoutTool;
import com.Zalratec.annotation.TextAnnotation;
import com.Zalratec.annotation.UnderlineTool;
import com.Zalratec.engine.CancelableTask;
import com.Zalratec.engine.PdfEngineExecutor;
import com.tencent.pdfium.ImageObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the scroll, zoom, selection and search state shared by the touch code, onDraw and the
 * runnables built here. Most fields are package-private, so same-package classes that are given
 * this view can read and write them.
 */
final
public class PDFScrollView extends ReaderPageView
{
	static String TAG = "PDFScrollView";
	
	PDFReader reader;				// 始终执行UI操作，不要在后台线程中运行
	/**
	 * Queues page tasks with execute, posts results to the main thread with postToMain, and
	 * answers page, text, image and annotation queries.
	 */
	PdfDocumentManager taskExecutor;

	/**
	 * Set only by setViewSize; applyPages lays pages out against these sizes.
	 */
	int viewHeight = 0;
    int viewWidth = 0;
	boolean isScaling = false;		// 是否缩放标志
    /**
     * The zoom at which pages were last re-zoomed; endScale re-zooms pages only when scale differs
     * from it.
     */
    private float renderedScale = 1.0f;	// 记录上一次缩放的值
    /**
     * Current zoom factor, kept within 1 to 50 by handleScale and reset to 1 by applyPages.
     */
    float scale = 1.0f;
    private Rect visibleRect = new Rect();	// 可视区域
    
    int selectMode = ViewMode.NOT_SELECTING;	// 两个选择柄之间的选择状态
	TextSelector textSelector = null;	// 用于在页面上选择文本
	// Selection zone has two selection handles
	private SelectionHandle startBar = null;	// 左边与右边的标签
	private SelectionHandle endBar = null;
	/**
	 * The selection handle being dragged, or null; picked on ACTION_DOWN by hit-testing both
	 * handles.
	 */
	SelectionHandle activeBar = null;
	/**
	 * Corners of the selection in page coordinates; showSelectMenu converts them to on-screen
	 * positions for the menu.
	 */
	PointF selectTopPoint = null;
	PointF selectBottomPoint = null;
	private Bitmap selectBarBitmap = null;
	
	/**
	 * Selection box in page coordinates for selectPage, with top no greater than bottom.
	 */
	RectF selectBox = null;			// 跟踪选择框状态
	/**
	 * Lines of character boxes for selectPage; a non-null, non-empty list is what isTextSelected
	 * reports as selected text.
	 */
	List textBoxes;
	
	/**
	 * Kept so refreshImageAnnot can remove a queued extraction before it queues a new one.
	 */
	Runnable imageAnnotTask = null;	// 截取图像
	/**
	 * handleSingleTapConfirmed queues a new hit test only while this holds null.
	 */
	Runnable hitTestTask = null;	// 点击命中检测任务
	
	ImageObject imageObject = null;	// 得到当前选中的形象
	Rect dashedRect = null;			// 附近的矩形虚线
	
	/**
	 * Cleared and rebuilt on every onDraw that has a selection box.
	 */
	String selectedText = "";		// 当前选中的文本
	/**
	 * Page that selection and the toPage/toView conversions refer to; -1 until a long press or tap
	 * sets it.
	 */
	int selectPage = -1;
	/**
	 * -1 until setCurPageID first runs; getCurPageID reports 0 in that case.
	 */
	int curPage = -1;
	
	private ScaleGestureDetector scaleDetector;	// 缩放手势检测
	PageRenderer[] pages;			// 跟踪页对象
	/**
	 * Markup tool created by markupSelection for the current selection and dropped by
	 * clearSelection.
	 */
	QuadMarkupTool annotLayer;			// 注释总是在当前页面上
	private MultiFingerSlipDetector multiFingerDetector;
	
	// things that reader needs to keep track of
	private static int preloadRange = 1;
	
	private GestureDetector.SimpleOnGestureListener gestureListener;
	private GestureDetector gestureDetector;
	/**
	 * Lets scrollY go as low as -topBarHeight, so the content can sit below a top toolbar.
	 */
	int topBarHeight = 0;			// 空间对于那些看不见的按钮
	/**
	 * Added to the last page's bottom in getContentBottom, extending the scroll range past the
	 * content.
	 */
	int bottomBarHeight = 0;		// 空间对于那些看不见的按钮
	/**
	 * Last touch_y sent to reader, held within -topBarHeight to 0; a new drag starts from it.
	 */
	float defaultScrollY = 0.0f;	// 默认初始位置
	// 为ACTION_UP创建Y轴滚动，注意
	private int scrollYDelta = 0;
	/**
	 * defaultScrollY captured when a drag crosses touch slop.
	 */
	private float scrollYBegin = 0;
	/**
	 * Scroller Y of the previous computeScroll frame, used to get the per-frame step.
	 */
	private float lastScrollY = 0;
	private int downX;
	private int downY;
	/**
	 * Set when handleSingleTapUp cleared a selection, so handleSingleTapConfirmed consumes the
	 * same tap.
	 */
	boolean singleTapHandled = false;
	/**
	 * Reset by applyPages; the first frame that draws a visible page sets it and calls
	 * reader.notifyStop once.
	 */
	boolean drawStarted = false;
	// to handle touch and scroll events
	private boolean isScrolling = false;
	private int activePointerId = -1;
	/**
	 * True from the moment a drag crosses touch slop until notifyScrollEnd settles; notifyScroll
	 * and notifyScrollEnd do nothing otherwise.
	 */
	private boolean notifyPending = false;
	private VelocityTracker velocityTracker;
	private int lastMoveX;
	private int lastMoveY;
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	/**
	 * Set by a second pointer going down and cleared by the next ACTION_DOWN; it blocks
	 * single-finger scrolling and the single-tap report.
	 */
	private boolean isMultiTouch = false;
	// 当点击屏幕时，它需要确定是否滚动结束
    // 如果滚动未动画，则此标志为真，用于单击判断
	boolean singleTapPossible = false;
	private Scroller scroller;
	
	/**
	 * Focused hit as an index across all pages' search results; hitCount is the total.
	 */
	int curHit = 0;
	int hitCount = 0;
	private int hitPage = 0;
	/**
	 * Reused buffer: findCharPage fills it in page units, and prevHit and focusHit convert it to
	 * content coordinates.
	 */
	private RectF hitRect = new RectF();
	/**
	 * Touch thresholds come from ViewConfiguration when a context exists, else from fixed
	 * fallbacks. The scale and multi-finger detectors are not made here; onTouchEvent calls them
	 * without a null check, so their setters must run before touch input arrives.
	 */
	public PDFScrollView(PDFReader reader, PdfDocumentManager taskExecutor)
    {
		super(reader.activity);
        this.reader = reader;
        this.taskExecutor = taskExecutor;
        gestureListener = new ReaderGestureListener(this);
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        if (textSelector == null)
			textSelector = new TextSelector();
		startBar = new SelectionHandle(true);
		endBar = new SelectionHandle(false);
		scroller = new Scroller(getContext());

        if (getContext() != null) {
            ViewConfiguration viewConfig = ViewConfiguration.get(getContext());
            touchSlop = viewConfig.getScaledTouchSlop();
            minFlingVelocity = viewConfig.getScaledMinimumFlingVelocity();
            maxFlingVelocity = viewConfig.getScaledMaximumFlingVelocity();
        } else {
            touchSlop = 10;
            minFlingVelocity = 0;
            maxFlingVelocity = 20;
        }
	}
	
	/**
	 * Height over width of the page's scaled size; 1 when the index is outside pages.
	 */
	public final float getPageRatio(int index)
	{
		PageRenderer page = getPage(index);
		if (page == null)
			return 1.0f;
		else
			return (float)page.getScaledHeight()/(float)page.getScaledWidth();
	}
	
	public final int getPageWidth(int index)
	{
		PageRenderer page = getPage(index);
		return page == null? 0: page.getLayoutHeight();
	}
	
	public final AnnotationTool getAnnoText()
	{
		return annotLayer;
	}
	
	public final void setMultiFingerSlipGestureDetector(MultiFingerSlipDetector d)
	{
		multiFingerDetector = d;
	}
	
	// 注解设置新颜色
	public final void setTextAnnoColor(int color)
	{
		if (annotLayer!=null)
			taskExecutor.execute(new SetColorRunnable(this, color));
	}
	
	/**
	 * Unlike getPageRatio, an out-of-range index throws here.
	 */
	public final int getPageHeight(int index)
	{
		return pages[index].getExtraBottom();
	}

	public final void setScaleGestureDetector(ScaleGestureDetector d)
	{
		scaleDetector = d;
	}
	
	/**
	 * Clearing the stored focus makes the first handleScale of a gesture skip the focus shift, as
	 * there is no earlier focus to measure from. A running fling is stopped so it does not move
	 * the view during the zoom.
	 */
	public final void beginScale()
	{
		scrollFocusX = null;
		scrollFocusY = null;
		isScaling = true;
		renderedScale = scale;
		scroller.forceFinished(true);
		reader.onScaleBegin(scale);
	}

	/**
	 * Focus point of the previous handleScale step, in view coordinates; null at the start of a
	 * gesture.
	 */
	private Float scrollFocusX;
	private Float scrollFocusY;
	/**
	 * Multiplies scale by the detector's factor, clamps it, then scrolls so the previous focus
	 * point stays under the fingers. Example: scale 2 with factor 1.5 gives 3 and ratio 3/2 - 1 =
	 * 0.5; with the previous focus 100 px down and scrollY 400, content point 500 moves to 750, so
	 * the view scrolls by 250, which scrollByDelta may clamp.
	 */
	public final void handleScale(ScaleGestureDetector detector)
	{
		float oldscale = scale;
		scale *= detector.getScaleFactor();
		// do not scale too big or two small
		scale = Math.max(1.0f, Math.min(scale, 50.0f));
		
		float focusShiftRatio = scale / oldscale - 1.0f;
		float scrollx = getScrollX();
		float scrolly = getScrollY();
		float focusx = detector.getFocusX();
		float focusy = detector.getFocusY();
		if (scrollFocusX != null && scrollFocusY != null)
		{
			float focusshiftx = scrollFocusX + scrollx;
			float focusshifty = scrollFocusY + scrolly;
			scrollByDelta(focusshiftx * focusShiftRatio, focusshifty * focusShiftRatio, false);
		}
		scrollFocusX = focusx;
		scrollFocusY = focusy;
	}
	
	/**
	 * Runs only when the zoom changed since the last re-zoom. Every page gets the new scale: pages
	 * overlapping the visible range get setZoom with true, all others with false.
	 * reader.onScaleEnd is called in either case.
	 */
	public final void endScale()
	{
		
		if (scale!=renderedScale)
		{
			renderedScale = scale;
			int firstY = getScrollY();
			int lastY = firstY + getViewHeight();
			// Capping at the content bottom keeps the lower probe from landing below the last
			// page.
			lastY = Math.min(lastY, getContentBottom(scale));
			int firstPageIndex = findPageAt(firstY, scale);
			int lastPageIndex = findPageAt(lastY, scale);
			for (int i=0; i<pages.length; i++)
			{
				PageRenderer page = pages[i];
				if (i >= firstPageIndex && i <= lastPageIndex)
					page.setZoom(scale, true);
				else
					page.setZoom(scale, false);
			}			
			invalidate();
		}
		
		isScaling = false;
		reader.onScaleEnd(scale);
	}
	
	// 重新计算并显示提取的图像批注如果图像选择开启
	public final void refreshImageAnnot()
	{
		if (imageObject == null)
			return;
		if (imageAnnotTask != null)
			PdfEngineExecutor.getInstance().removeTask(imageAnnotTask);
		imageAnnotTask = new ImageExtractRunnable(this, imageObject);
		taskExecutor.execute(imageAnnotTask);
	}
	
	/**
	 * Only the y order decides whether the two points swap, so left may still exceed right in
	 * selectBox. A ViewportRunnable, which receives the points unordered, is queued only while no
	 * select task is pending; further handle moves during that time only update selectBox and
	 * redraw.
	 */
	final void selectText(float x0, float y0, float x1, float y1)
	{	
		if (y0 <= y1)
			selectBox = new RectF(x0, y0, x1, y1);
		// 使y0为最小值，y1为最大值
		else
			selectBox = new RectF(x1, y1, x0, y0);
		if (selectTask == null)
		{
			selectTask = new ViewportRunnable(this, x0, y0, x1, y1);
			taskExecutor.execute(selectTask);
		}
		invalidate();	
	}
		
	// 规则行高度
	private static void alignLineBounds(List list)
	{
		float minY = ((CharRect)list.get(0)).top;
		float maxY = ((CharRect)list.get(0)).bottom;		
		for (CharRect rect: (List<CharRect>)list)
		{
			if (rect.width()<=0 || rect.height()<=0)
				continue;
			if (rect.top < minY)
				minY = rect.top;
			if (rect.bottom > maxY)
				maxY = rect.bottom;
		}
		for (CharRect rect: (List<CharRect>)list)
		{
			rect.top = minY;
			rect.bottom = maxY;
		}
	}
	
	/**
	 * Runs on the worker when no text line was hit, and handles only a point, where x0 equals x1
	 * and y0 equals y1. With annotations enabled an annotation under the point takes priority;
	 * otherwise, with text selection on, an image object under it is looked up. Results reach the
	 * main thread through dispatchSelection.
	 */
	final void handleTap(PointF startBase, long pageHandle, float x0, float x1, float y0, float y1)
	{
		if (x0 == x1 && y0 == y1)
		{
			if (reader.annotationEnabled)
			{
				Rect rect = taskExecutor.findAnnotationAt(selectPage, x0, y0);
				if (rect != null)
				{
					dispatchSelection(null, null, rect);
					return;
				}
			}
			if (reader.textSelectEnabled)
			{
				ImageObject image = taskExecutor.getImageObject(selectPage, pageHandle, x0, y0, startBase.x, startBase.y);
				if (image != null)
					dispatchSelection(null, image, null);
			}
		}
	}
	
	// 将选择结果交给主线程处理
	private void dispatchSelection(List list, ImageObject image, Rect rect)
	{
		taskExecutor.postToMain(new SelectionResultRunnable(this, list, image, rect));
	}
	
	// 显示结果文本
	final void checkSelectMenu()
	{
		if (selectedText.length()>0)
			showSelectMenu(false, selectedText, false);
		else if (dashedRect != null && reader.annotationEnabled)
			showSelectMenu(true, "", false);
		else if (imageObject != null)
		{
			// 额外的注释尚未选择
			if (reader.annotMode == 3
				|| reader.annotMode == 7
				|| reader.annotMode == 8)
			{
				reader.notifyErrorMessage("\u672a\u8bc6\u522b\u5230\u6587\u5b57");
				clearSelection();
			}
			else if (reader.textSelectEnabled)
				showSelectMenu(false, null, true);
		}
		else
			showSelectMenu(false, null, false);
	}
	
	@Override
	protected final void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}
	
	/**
	 * Re-lays out pages only when the size really changed and pages exist, then returns to the
	 * page that was current. A lone page with singlePageCenter keeps the centered position
	 * applyPages gave it. On the main thread setPages lays out at once, so gotoPage sees the new
	 * offsets.
	 */
	@Override
    public final void setViewSize(int w, int h)
    {
        boolean shouldRefresh = false;
        if (w != viewWidth || h != viewHeight)
            shouldRefresh = true;
            
        viewWidth = w;
        viewHeight = h;
        
        if (shouldRefresh && pages != null)
        {
            int oldPageIndex = getCurPageID();
            setPages(pages);
            if ((!reader.singlePageCenter) || (pages.length>1))
            	gotoPage(oldPageIndex);
        }
        
        if (textSelector != null)
        	textSelector.setViewSize(viewWidth, viewHeight);
    }
	
	public final int getViewHeight()
	{
		return viewHeight;
	}
	
	public final int getViewWidth()
	{
		return viewWidth;
	}
	
	@Override
	public final void setScrollInitHeight(int height)
	{
		topBarHeight = height;
	}
	
	@Override
	public final void setScrollBottomHeight(int height)
	{
		bottomBarHeight = height;
	}
	
	/**
     * 当此视图的大小改变时调用。
     */
    @Override
    protected final void setDefinedViewSize(int w, int h)
    {
        setViewSize(w, h);
        
        if (reader.documentReady)
        {
        	invalidate();
        }
    }

	// 查找包含给定垂直坐标的页面，-1表示查找失败
    private int findPageAt(int y, float scale)
    {
    	if (!reader.documentReady)
    		return -1;
    	for (int i=0; i<pages.length; i++)
    	{
    		if (pages[i] == null)		
    			return -2;
    		if (y >= pages[i].scaledOffsetY(scale) && y <= pages[i].scaledBottomAt(scale))
    			return i;
    		if (y < pages[i].scaledOffsetY(scale))
    			return i;
    	}
    	return reader.getPageCount()-1;
    }
    
    /**
     * Scroll limits subtract the view height from this value; -1 when the last page is missing.
     */
    private int getContentBottom(float scale)
    {
    	int last = reader.getPageCount()-1;
    	PageRenderer page = getPage(last);
    	if (page == null)
    		return -1;
    	else
    		return page.scaledExtentAt(scale) + bottomBarHeight;
    }
        
    /**
     * Once the document is ready, each frame of a running fling is applied if it stays between
     * -topBarHeight and the end of the last page minus the view height; otherwise the fling is
     * stopped and the position clamped. Each call then reports progress and the current page to
     * reader and, outside scaling, updates curPage and page rendering.
     */
    @Override
    public final void computeScroll()
    {
	
    	if (!reader.documentReady)
    		return;
		if (scroller.computeScrollOffset())
		{
			int extminY = topBarHeight;
			int currY;
			float dy;
			// 当前坐标绑定在负初始高度和总高度之间，完全放电，然后固定到最后
			if ((scroller.getCurrY() >= -extminY) && 
					((scroller.getCurrY() + getViewHeight()) <= pages[reader.getPageCount()-1].scaledExtentAt(scale)))
			{
				currY = scroller.getCurrY();
				dy = currY - lastScrollY;
				scrollTo(scroller.getCurrX(), scroller.getCurrY());
			}
			else
			{
				scroller.forceFinished(true);
				// When the content is shorter than the view the upper limit is negative, so a
				// downward overshoot is pinned at 0 rather than at -topBarHeight.
				if (getViewHeight() > getContentBottom(scale) && scroller.getCurrY() > 0)
					extminY = 0;
				else
					extminY = topBarHeight;
				currY = Math.max(Math.min(scroller.getCurrY(), getContentBottom(scale) - getViewHeight()), -extminY);
				// In this branch dy carries the clamped position itself rather than a step.
				dy = currY;
				scrollTo(scroller.getCurrX(), currY);
			}
			invalidate();
			
			notifyScroll(scroller.getCurrX(), dy);
			reader.onScroll(getScrollRatio());
			lastScrollY = currY;
		}
		else
			reader.onScrollEnd(getScrollRatio());
		
		// The probe point moves with progress: at ratio 0 it is the top edge of the view and at
		// ratio 1 the bottom edge, so both the first and last page can become current.
		int viewCenter = (int)(getScrollY() + getViewHeight()*getScrollRatio());
        int currentIndex = findPageAt(viewCenter, scale);

        Bundle data = new Bundle();
        // Progress in units of 1/10000; getPercent returns -1 when the content fits, which becomes
        // -10000.
        data.putInt("percent", (int) (getPercent() * 10000));
        // One-based page number: an index of 0 or below, including the -1 and -2 failure values,
        // reports page 1; other indexes report index + 1, capped at the page count.
        data.putInt("currentPage", currentIndex>0? (currentIndex>= reader.getPageCount()? reader.getPageCount():currentIndex+1): 1);
        data.putInt("totalPage", reader.getPageCount());
        reader.notifyCallback315(data);
					
        if (!isScaling)
        {
	        // 更新当前视觉页面
	        setCurPageID(currentIndex);
	        // 页面回收放弃加载并释放资源如果可能的
	        recyclePages();
        }

        notifyScrollEnd();
    }

	// 渲染可见页面及其相邻页面，释放其余页面
    private void recyclePages()
    {
		int starty = getScrollY();
        int endy = starty + getViewHeight();
        endy = Math.min(endy, getContentBottom(scale));
        int startIndex = findPageAt(starty, scale);
        int endIndex = findPageAt(endy, scale);
        // 快速滚动，没有命令的需要
        if (!scroller.isFinished() && scroller.getCurrVelocity()>500)
        	return;
		for (int i=0; i<pages.length; i++)
		{
			PageRenderer page = pages[i];
			if (page == null)
				continue;
			if ((i >= startIndex-preloadRange) && (i <= endIndex+preloadRange))
				page.requestRender(false);
			else if (!isScaling)
				page.release();
		}
    }
    
    @Override
    protected final void onDraw(Canvas canvas)
    {
    	
    	if (!reader.documentReady)
    		return;
    	
        int curScroll = getScrollY();
        int firstPageIndex = findPageAt(curScroll, scale);

		Rect prect = new Rect();
        for (int i = firstPageIndex; i < pages.length; i++)
        {
			if (pages[i]==null)
				continue;
            PageRenderer page = pages[i];
            // Reset for each page because intersect overwrites visibleRect with the overlap.
            visibleRect.set(getScrollX(), getScrollY(), getScrollX()+getWidth(), getScrollY()+getHeight());
            prect.set(page.scaledOffsetX(scale), page.scaledOffsetY(scale), page.scaledRightAt(scale), page.scaledBottomAt(scale));
			
			if (!visibleRect.intersect(prect))
			{
				// Only the first candidate can miss the view and still have visible pages after
				// it; a later miss means the remaining pages all lie below, so the loop stops.
				if (i == firstPageIndex)
					continue;
				else
					break;
			}
			else
			{
				if (!drawStarted)
				{
					drawStarted = true;
					reader.notifyStop();
				}
				
				int save = canvas.save();
				// 设置强度为可见矩形
				canvas.clipRect(visibleRect);
				page.draw(canvas, prect, visibleRect, scale, 0);
				
				if (searchResults != null && searchResults[i] != null && page.hasThumbnail())
				{
					// 绘制文本标记
					textSelector.setScaleOffset(page.getFitScaleFor(scale), page.scaledOffsetX(scale), page.scaledOffsetY(scale));
					// Local index of the focused hit within this page, or -1 when it is on another
					// page. Example: pages 0 and 1 hold 3 and 2 hits; global hit 4 falls in page
					// 1's range 3 to 5 and gets local index 1.
					int curHit = -1;
					if (hitPage == i)
					{
						Pair hrange = getHitRange(i);
						if (hrange != null)
							if (this.curHit >= (Integer)hrange.first && this.curHit < (Integer)hrange.second)
								curHit = this.curHit - (Integer)hrange.first;
					}
					textSelector.drawHighlights(canvas, searchResults[i], curHit);
				}
				
				// 恢复强度为原始
				canvas.restoreToCount(save);
			}
        }

        // Rebuilt every frame from selectBox: text boxes if loaded, else the dashed annotation
        // outline, else an image, else a bare point while annotations are on. Each of these
        // branches sets SELECTING and the corner points that showSelectMenu uses.
        if (selectBox != null)
        {
        	PageRenderer page = getPage(selectPage);
        	if (page != null)
        	{
        		textSelector.setScaleOffset(page.getFitScaleFor(scale), page.scaledOffsetX(scale), page.scaledOffsetY(scale));
        		selectedText = "";
				if (textBoxes != null)
    			{
    				if (textSelector.selectText(canvas, textBoxes, selectBox))
					{
						selectMode = ViewMode.SELECTING;
						PointF base1 = textSelector.mStartBase;
						PointF base2 = textSelector.mEndPoint;
						selectTopPoint = textSelector.mStartPoint;
						selectBottomPoint = textSelector.mEndPoint;
					
						selectedText = textSelector.mSelectText.toString();
                		// While a handle is dragged, isAfter decides which handle takes the start
                		// base and which the end base, so the two handles can trade places when
                		// one crosses the other.
                		if (activeBar != null)
                    	{
							if (activeBar.equals(startBar))
                        	{
                        		if (endBar.isAfter(base1.x, base1.y))
                        		{
                        			endBar.setTouchPoint(base1.x, base1.y);
                            		endBar.setPosition(toViewX(base1.x), toViewY(base1.y));
                            		startBar.setTouchPoint(base2.x, base2.y);
                            		startBar.setPosition(toViewX(base2.x), toViewY(base2.y));
                        		}
                        		else
                        		{
                        			startBar.setTouchPoint(base1.x, base1.y);
                            		startBar.setPosition(toViewX(base1.x), toViewY(base1.y));
                            		endBar.setTouchPoint(base2.x, base2.y);
                            		endBar.setPosition(toViewX(base2.x), toViewY(base2.y));
                        		}
							}
                        	else
                        	{
                        		if (!startBar.isAfter(base1.x, base1.y))
                        		{
                        			endBar.setTouchPoint(base1.x, base1.y);
                            		endBar.setPosition(toViewX(base1.x), toViewY(base1.y));
                            		startBar.setTouchPoint(base2.x, base2.y);
                            		startBar.setPosition(toViewX(base2.x), toViewY(base2.y));
                        		}
                        		else
                        		{
									startBar.setTouchPoint(base1.x, base1.y);
                            		startBar.setPosition(toViewX(base1.x), toViewY(base1.y));
                            		endBar.setTouchPoint(base2.x, base2.y);
                            		endBar.setPosition(toViewX(base2.x), toViewY(base2.y));
                        		}
							}
                    	}
                    	else
                    	{
                    		startBar.setTouchPoint(base1.x, base1.y);
                    		startBar.setPosition(toViewX(base1.x), toViewY(base1.y));
                    		endBar.setTouchPoint(base2.x, base2.y);
                    		endBar.setPosition(toViewX(base2.x), toViewY(base2.y));
                    	}
                    	if (selectMode == ViewMode.SELECTING)
                    	{
                    		startBar.draw(canvas);
                    		endBar.draw(canvas);
                    	}
					}
    			}
				else if (dashedRect != null)
				{
					selectMode = ViewMode.SELECTING;
					RectF rect = new RectF(toViewX(dashedRect.left), toViewY(dashedRect.top), toViewX(dashedRect.right), toViewY(dashedRect.bottom));
                	Paint p = new Paint();
					p.setStyle(Paint.Style.STROKE);
					p.setColor(0xFF666666);
					p.setStrokeWidth(2);
					p.setPathEffect(new DashPathEffect(new float[] { 6, 6 }, 0));
					canvas.drawRect(rect, p);
					// A one-unit box at the selection point is enough to place the menu.
					selectTopPoint = new PointF();
					selectTopPoint.set(selectBox.left, selectBox.top);
					selectBottomPoint = new PointF();
					selectBottomPoint.set(selectBox.left+1, selectBox.top+1);
				}
				else if (imageObject != null)
				{
					selectMode = ViewMode.SELECTING;
					textSelector.selectImageObject(imageObject);
					selectTopPoint = textSelector.mStartPoint;
					// These points are textSelector's own objects, overwritten here with the box
					// corner.
					selectTopPoint.set(selectBox.left, selectBox.top);
					selectBottomPoint = textSelector.mEndPoint;
					selectBottomPoint.set(selectBox.left+1, selectBox.top+1);
				}
				else if (reader.annotationEnabled)
				{
					selectMode = ViewMode.SELECTING;
					selectTopPoint = new PointF();
					selectTopPoint.set(selectBox.left, selectBox.top);
					selectBottomPoint = new PointF();
					selectBottomPoint.set(selectBox.left+1, selectBox.top+1);
				}
        	}
        }

        super.onDraw(canvas);
    }
    
    @Override
    public final void clear()
    {
    	cancelSelectTask();
		clearSearch();
		if (pages != null)
		{
			for (int i = 0; i<pages.length; i++)
			{
				pages[i].release();
			}
		}

        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }

		scroller.abortAnimation();
		scroller.forceFinished(true);
	
    }
    
    @Override
    public final void setPages(PageRenderer[] pages)
    {
        Runnable setTask = new SetPagesRunnable(this, pages);
        if(Looper.myLooper() == Looper.getMainLooper())
        	setTask.run();
        else
        {
        	if (reader.activity != null)
        		reader.activity.runOnUiThread(setTask);
        }
    }
        
    /**
     * Maps progress 0 to 10000 onto the range from -topBarHeight to the maximum scroll. Example:
     * maximum 900 and bar 100 give 0.5 * 1000 - 100 = 400 for progress 5000.
     */
    public final void scrollToProgress(int progress)
    {
		int scrollY = Math.max(0, getContentBottom(scale) - getViewHeight());
		int extmaxY = scrollY + topBarHeight;
		scrollY = (int)((progress/10000f) * extmaxY - topBarHeight);
		scrollTo(0, scrollY);
    }
    
    /*
	 * Fling action handling code
	 */
    private boolean onFling(int velocityX, int velocityY)
    {
    	boolean consumed = false;
		if (!isScaling && Math.abs(velocityY) >= 550)
		{
			int right = (int)(getViewWidth()*scale) - viewWidth;
			if (right < 0)
					right = 0;
			// 拖过时边界通过minY(最大Y)和maxY(最小Y吧，仅用于反弹之类的作用)
			scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, right, Integer.MIN_VALUE, Integer.MAX_VALUE);
			lastScrollY = scroller.getStartY();				
			invalidate();
		}
		
		return consumed;
	}
    
    /**
     * scrollY divided by the maximum scroll, 0 when the content fits and negative while the top
     * bar area shows. Example: maximum 900 and scrollY 450 give 0.5.
     */
    final float getScrollRatio()
    {
    	int scrollY = Math.max(0, getContentBottom(scale) - getViewHeight());
		if (scrollY == 0)
			return 0;
		else
			return getScrollY()/(float)scrollY;
    }
    
    /**
     * Deltas are truncated to whole pixels. X is clamped to 0 through viewWidth * scale -
     * viewWidth and Y to -topBarHeight through max(content bottom - view height, 0); the clamped
     * step is scrolled and reported. Example: scrollY 880, maximum 900, dy 50 scrolls by 20.
     */
    public final void scrollByDelta(float distanceX, float distanceY, boolean checkFocusBoundary)
    {
    	int dx = (int)distanceX;
		int dy = (int)distanceY;
		if (dx == 0 && dy == 0)
			return;
		
		reader.onScroll(getScrollRatio());
		
		int currX = getScrollX();
		int currY = getScrollY();
		int extminX = 0;
		
		int extmaxX = (int)(viewWidth*scale) - viewWidth;
		extmaxX = Math.max(extmaxX, extminX);
		
		if (currX + dx < extminX)
			dx = extminX - currX;
		
		if (currX + dx > extmaxX)
			dx = extmaxX - currX;

		//扩展maxY为工具栏
		int extminY = -topBarHeight;
		int extmaxY = getContentBottom(scale) - getViewHeight();
		
		extmaxY = Math.max(extmaxY, 0);
		if (currY + dy > extmaxY)
		{
			dy = extmaxY - currY;
		}
		
		if (currY + dy < extminY)
		{
			dy = extminY - currY;
		}

		scrollBy(dx, dy);
		notifyScroll(dx, dy);
    }
    
    // 通知滚动位置变化（touch_y）
    private void notifyScroll(float distanceX, float distanceY)
	{
    	if (!notifyPending)
    		return;
		//注意，回调引擎对touchY相对低
		scrollYDelta += distanceY;
		float touchY = scrollYBegin + scrollYDelta;
		touchY = Math.min(Math.max(touchY, -topBarHeight), 0f);
		Bundle data = new Bundle();
		data.putFloat("touch_x", distanceX);
		data.putFloat("touch_y", touchY);
		data.putFloat("touch_ratio", getScrollRatio());
		reader.notifyCallback50(data);
		defaultScrollY = touchY;
	}
    
    private void clampDefaultScrollY()
    {
    	if (defaultScrollY>=0)
    		defaultScrollY = 0;
    	if (defaultScrollY<=-topBarHeight)
    		defaultScrollY = -topBarHeight;
    }
    
    /**
     * Waits until the finger is up and any fling has stopped. It then derives one last step from
     * scrollYDelta, handled differently when the drag moved more than half the bar height, sends
     * it through notifyScroll, ends the pending state and clamps defaultScrollY.
     */
    private void notifyScrollEnd()
    {
    	if (!notifyPending)
    		return;
		boolean scrollFinished = scroller.isFinished();
		float dy = 0f;
		float yEnd = 0f;
		float space = topBarHeight/2;
		if (!isScrolling && scrollFinished)
		{
			int currY = getScrollY();
			if (Math.abs(scrollYDelta) > space)
			{
				if (scrollYDelta > 0)
					yEnd = Math.abs(scrollYBegin + Math.min(scrollYDelta, topBarHeight));//ScrollY是负数
				else if (scrollYDelta < 0)
					yEnd = scrollYBegin + Math.max(scrollYDelta, -topBarHeight);
			}
			else
				yEnd = scrollYBegin - Math.max(Math.min(scrollYDelta, topBarHeight), -topBarHeight);
			dy = yEnd;
			notifyScroll(0, dy);
			
			notifyPending = false;
			clampDefaultScrollY();
		}
    }
    
    /**
     * Each event feeds the three detectors first, then the velocity tracker. DOWN records the
     * start and either picks a handle or stops a fling; MOVE drags a handle or scrolls once past
     * touch slop; UP flings or ends the scroll, then finishes a selection or reports a single tap.
     * Returning true keeps the rest of the gesture coming to this view.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent e)
	{  
        if(!reader.documentReady)
			return false;
		
		multiFingerDetector.onTouchEvent(e);

		scaleDetector.onTouchEvent(e);
		gestureDetector.onTouchEvent(e);
		super.onTouchEvent(e);
		
		int action = e.getAction();
		
		if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(e);
        
        switch (action & MotionEvent.ACTION_MASK)
        {
        case MotionEvent.ACTION_DOWN:
        	downX = (int)e.getX();
            downY = (int)e.getY();
            activePointerId = e.getPointerId(0);
            isMultiTouch = false;
        	
            if (isSelecting())
            {
            	reader.notifyAction21();
        		// Handles are hit-tested in content coordinates, which is why scroll is added to
        		// the touch point.
        		if (startBar.hitTest(downX + getScrollX(), downY + getScrollY()))
        			activeBar = startBar;
        		else if (endBar.hitTest(downX + getScrollX(), downY + getScrollY())) 
        			activeBar = endBar;
        		else
        			activeBar = null;
        	}
        	else	// 滚动自动停止
        		stopScrolling();
        	break;
        case MotionEvent.ACTION_MOVE:
        	
        	// The tracked pointer can be missing from this event, in which case the move is
        	// ignored.
        	final int pointerIndex = e.findPointerIndex(activePointerId);
            if (pointerIndex == -1)
            {
                break;
            }
            
            if (isMultiTouch) // 阻塞2积分的单滚动事件
                break;
            
            final int y = (int) e.getY(pointerIndex);
            final int x = (int) e.getX(pointerIndex);
            if (isSelecting() && activeBar != null)
            {
            	// The other handle's stored touch point stays fixed while this one follows the
            	// finger, converted to selectPage's page coordinates.
            	float pageX = x + getScrollX();
            	float pageY = y + getScrollY() - activeBar.touchOffsetY;
            	if (activeBar.equals(startBar))
            		selectText(toPageX(pageX), toPageY(pageY), endBar.mTouchPoint.x, endBar.mTouchPoint.y);
            	else
            		selectText(startBar.mTouchPoint.x, startBar.mTouchPoint.y, toPageX(pageX), toPageY(pageY));
            }
            else
            {
                // Once the finger has moved a slop distance, the gesture can no longer count as a
                // tap.
                if (Math.abs(e.getX() - downX) >= touchSlop || Math.abs(e.getY() - downY) >= touchSlop) {
                    singleTapPossible = false;
                }
                int deltaY = downY - y;
                int deltaX = downX - x;
                if (!isScrolling && (Math.abs(deltaY) > touchSlop
                        || Math.abs(deltaX) > touchSlop)) {
                    // Stops an enclosing scroll container from taking over the gesture once this
                    // view starts scrolling.
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    isScrolling = true;
                    // A new drag starts the toolbar delta from the current offset, and lastMove is
                    // reset so the first step does not jump by the slop distance.
                    scrollYDelta = 0;
                    scrollYBegin = defaultScrollY;
                    notifyPending = true;
                    lastMoveY = y;
                    lastMoveX = x;
                }
                deltaY = lastMoveY - y;
                deltaX = lastMoveX - x;
                lastMoveY = y;
                lastMoveX = x;
                if (isScrolling)
                {
                    reader.onScrollBegin(getScrollRatio());
                    scrollByDelta(deltaX, deltaY, false);
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            isScrolling = false;
            break;
        case MotionEvent.ACTION_UP:
        	if (isScrolling)
            {
                final VelocityTracker velocityTracker = this.velocityTracker;
                // Velocity in pixels per 2000 ms, capped at maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(2000, maxFlingVelocity);
                int velocityY = (int) (Build.VERSION.SDK_INT > 7 ?
                        velocityTracker.getYVelocity(activePointerId) :
                        velocityTracker.getYVelocity());
                int velocityX = (int) (Build.VERSION.SDK_INT > 7 ?
                        velocityTracker.getXVelocity(activePointerId) :
                        velocityTracker.getXVelocity());

                if ((Math.abs(velocityY) > minFlingVelocity)) {
                    startFling(velocityX, velocityY);
                } else {
                    reader.onScrollEnd(getScrollRatio());
                }
                activePointerId = -1;
                isScrolling = false;
            }
            if (isSelecting())
            {
        		checkSelectMenu();

        		if (textSelector != null)
        			markupSelection(reader.annotMode);
				
        		if (isScrolling)
        			isScrolling = false;
        		postInvalidate();
        	}
        	else if(!isMultiTouch && singleTapPossible)
			{
				reader.onSingleTap(downX, downY);
			}

            if (velocityTracker != null) {
                velocityTracker.clear();
                velocityTracker.recycle();
                velocityTracker = null;
            }
        	
        	notifyScrollEnd();
        	break;
        case MotionEvent.ACTION_POINTER_DOWN:
        	isMultiTouch = true;
        	break;
        }

        return true;
	}

	/**
	 * Drops any selection before flinging. Velocities are negated because a finger moving down
	 * must scroll toward smaller scrollY.
	 */
	public final void startFling(int xVelocity, int yVelocity)
	{
		cancelSelectTask();
    	if (isSelecting())
    		clearSelection();
    	onFling(-xVelocity, -yVelocity);
	}
	
	// 停止惯性滚动
	public final void stopScrolling()
	{
		singleTapPossible = scroller.isFinished();
		if (!singleTapPossible)
			scroller.forceFinished(true);
	}
	
	@Override
	public final void markupSelection(int mode)
	{
		ArrayList lines = textSelector.getLines();
		if (annotLayer == null)
		{
			if (mode == 3)
				annotLayer = new TextAnnotation();
			else if (mode == 7)
				annotLayer = new UnderlineTool();
			else if (mode == 8)
				annotLayer = new StrikeoutTool();
			else
				return;
			annotLayer.setAxisConverter(this);
			annotLayer.setPageNumber(selectPage);
			annotLayer.setQuadRects(lines, selectPage);
			reader.placeAnnotation(annotLayer);
		}
		else
		{
			annotLayer.setQuadRects(lines, selectPage);
			annotLayer.setPageNumber(selectPage);
			reader.updateAnnotation(annotLayer);
		}
	}
	
	@Override
	public final void saveState(Bundle outState)
	{
		if (!reader.documentReady)
		{
			outState.putInt("Position", 0);
		}
		else
		{
			// The position is saved in 1/10000 of the scroll range. applyPages restores it from
			// reader.position in the same units.
			outState.putInt("Position", (int) (getScrollRatio() * 10000));
		}
	}
	
	/**
	 * Progress including the top bar area: (scrollY + bar) / (maximum + bar), or -1 when the
	 * content fits. Example: bar 100, maximum 900; scrollY -100 gives 0 and 900 gives 1.
	 */
	private float getPercent()
	{
		int height = Math.max(0, getContentBottom(scale) - getViewHeight());
		if (height == 0)
			return -1;
		
		return (getScrollY()+topBarHeight)/((float)height+topBarHeight);
	}
	
	@Override
	public final boolean isAtTop()
	{
		// True only when the top bar area is fully shown.
		int top = getScrollY();
		return top == -topBarHeight;
	}
	
	@Override
	public final void gotoPage(int seekPage)
	{
		if (!reader.documentReady)
			return;
		
		try
		{
			cancelSelectTask();
			if (isSelecting())
				clearSelection();
			setCurPageID(seekPage);
			int scrollY = pages[curPage].scaledOffsetY(scale)-topBarHeight;

			int extminY = -topBarHeight;
			int extmaxY = Math.max(getContentBottom(scale) - getViewHeight(), 0);
			
		
			if (scrollY > extmaxY)
				scrollY = extmaxY;
			if (scrollY < extminY)
				scrollY = extminY;
			scrollTo(0, scrollY);
			postInvalidate();
		}
		catch(Throwable t)
		{
			reader.reportException(t);
		}
	}

    @Override
    public final int getCurPageID()
	{
		return curPage<0? 0 : curPage;
	}
    
    @Override
    public final void clearSelection()
    {
    	selectBox = null;
    	selectedText = "";
        textBoxes = null;
        imageObject = null;
        dashedRect = null;
        selectMode = ViewMode.NOT_SELECTING;
        reader.notifyAction21();
        annotLayer = null;
        reader.notifyAnnotationCleared();
        postInvalidate();
    }
	
	/**
	 * This clears pending selection data without leaving SELECTING. Use clearSelection to end the
	 * selection.
	 */
	final void cancelSelectTask()
	{
		if (selectTask != null)
		{
			PdfEngineExecutor.getInstance().removeTask(selectTask);
			selectTask = null;
		}
		textBoxes = null;
		imageObject = null;
		dashedRect = null;
	}
	
	@Override
	public final boolean isSelecting()
	{
		return selectMode == ViewMode.SELECTING;
	}
    
	@Override
	public final boolean isTextSelected()
	{
		// Lines of text boxes loaded for the selection, so an image or annotation selection
		// reports false.
		return (textBoxes!= null && textBoxes.size()>0);
	}
	
	private Runnable selectTask;
	
	/**
	 * Shown only when no annotation mode is active (annotMode -1). toViewX and toViewY give
	 * content coordinates, so scroll is subtracted to get on-screen positions; without corner
	 * points an empty rect is sent.
	 */
	private void showSelectMenu(boolean isAnnotation, String stringSelect, boolean isImageSelect)
	{
		if (reader.annotMode != -1)
			return;
		Rect mSelectedRect = new Rect();
		
		if (selectTopPoint != null && selectBottomPoint != null)
		{
			
			mSelectedRect.top = (int)(toViewY(selectTopPoint.y) - getScrollY());
			mSelectedRect.left = (int)toViewX(selectTopPoint.x) - getScrollX();
			mSelectedRect.bottom = (int)(toViewY(selectBottomPoint.y) - getScrollY());
			mSelectedRect.right = (int)toViewX(selectBottomPoint.x) - getScrollX();
			
		}
		
		reader.notifySelection(mSelectedRect,isAnnotation,stringSelect,isImageSelect);
	}
	
	@Override
	public final void setSelectBarBitmap(Bitmap b)
	{
		selectBarBitmap = b;
		if (startBar != null && endBar != null)
        {
			startBar.setBitmap(b);
			endBar.setBitmap(b);
        }
	}
	
	/**
	 * Measured from the top of the view, not of the content.
	 */
	public final float getPageBottom(int page)
	{
		if (pages[page] == null)
			return 0;
		return pages[page].scaledBottomAt(scale) - getScrollY();
	}
	
	public final float getPageTop(int page)
	{
		if (pages[page] == null)
			return 0;
		return pages[page].scaledTopAt(scale) - getScrollY();
	}
	
	// 转换坐标(的穗)给定页面点是观点
	public final PointF pagePointToView(int iPage, float x, float y)
	{
		PointF view = new PointF();
		PageRenderer p = pages[iPage];
		// 确定无误这页在这
		if (p == null)
			return view;
		float offsetX = p.scaledOffsetX(scale);
		float offsetY = p.scaledOffsetY(scale);
		float fitScale = p.getFitScaleFor(scale);
		view.x = x*fitScale+offsetX-getScrollX();
		view.y = y*fitScale+offsetY-getScrollY();
		return view;
	}
	
	// 查找页面在特殊的垂直坐标
	public final int getPageAtY(float y)
	{
		return findPageAt((int)y+getScrollY(), scale);
	}
	
	// 做相反的,观点坐标的地理位置转化为页面坐标位置为iPage
	public final PointF viewPointToPage(float x, float y, int iPage)
	{
		PointF page = new PointF(0, 0);
		PageRenderer p = getPage(iPage);
		if (p == null)
			return page;
		float fitScale = p.getFitScale();
		page.x = (x+getScrollX()-p.getOffsetX())/fitScale;
		page.y = (y+getScrollY()-p.getOffsetY())/fitScale;
		return page;
	}
	
	public final float getPageScale(int pageno)
	{
		PageRenderer p = getPage(pageno);
		if (p == null)
			return 1.0f;
		else
			return p.getFitScale();
	}

	// 内容坐标转换为当前选择页的页面坐标
    final float toPageX(float x)
	{
		PageRenderer p = getPage(selectPage);
		if (p == null) {
            return 0;
        }
		float f = p.getFitScale();
		return (x-p.getOffsetX())/f;
	}
		
    final float toPageY(float y)
	{
		PageRenderer p = getPage(selectPage);
		if (p == null) {
            return 0;
        }
		float f = p.getFitScale();
		return (y-p.getOffsetY())/f;
	}
    
    /**
     * Gives content coordinates, not on-screen ones; callers subtract scroll where they need the
     * screen position.
     */
    private float toViewX(float pageX)
	{
		PageRenderer p = getPage(selectPage);
		if (p == null) {
            return 0;
        }
		float f = p.getFitScaleFor(scale);
		return pageX*f + p.scaledOffsetX(scale);
	}
		
    private float toViewY(float pageY)
	{
		PageRenderer p = getPage(selectPage);
		if (p == null) {
            return 0;
        }
		float f = p.getFitScaleFor(scale);
		return pageY*f + p.scaledOffsetY(scale);
	}

	// 下标越界时返回null
    private PageRenderer getPage(int i)
    {
    	try
    	{
    		return pages[i];
    	}
    	catch (ArrayIndexOutOfBoundsException e)
    	{
    		return null;
    	}
    }
	
	@Override
	public final void setCurPageID(int pageId)
	{
		int oldPageIndex = curPage;
		if (pageId <= 0)
			curPage = 0;
		else if (pageId >= reader.getPageCount())
			curPage = reader.getPageCount() - 1;
		else
			curPage = pageId;
		reader.onPageChanged(oldPageIndex, curPage);
	}
	
	public final void searchText(String text)
	{
		// Nothing to search before the engine reports pages.
		if (taskExecutor.pageCount <= 0){
			return;
		}
		// A search still running is cancelled, so its results never replace the new one's.
		if (searchTask != null)
			searchTask.cancel();
		searchTask = new FindTextTask(this,text);
		
		taskExecutor.execute(searchTask);
	}
	
	/**
	 * Also tells reader there are no results and redraws without highlights.
	 */
	final void clearSearch()
    {
		reader.notifyFindResult(-1,-1);
    	if (searchTask != null)
    	{
    		searchTask.cancel();
    		PdfEngineExecutor.getInstance().removeTask(searchTask);
    		searchTask = null;
    	}
    	searchResults = null;
    	hitCount = 0;
    	invalidate();
    }
	
	/**
	 * One list per page, null where a page has none; each hit is a list whose first element is a
	 * Rect in page units.
	 */
	ArrayList[] searchResults = null;
	CancelableTask searchTask = null;
	
	/**
	 * Global index range of page's hits, first inclusive and last exclusive, counting hits on
	 * earlier pages. Callers must make sure searchResults[page] is non-null.
	 */
	private Pair getHitRange(int page)
	{
		if (page >= searchResults.length)
			return null;
		int firstIndex = 0;
		for (int i=0; i<page; i++)
		{
			if (searchResults[i] != null)
				firstIndex += searchResults[i].size();
		}
		int lastIndex = firstIndex + searchResults[page].size();
		return Pair.create(firstIndex, lastIndex);
	}
	
	/**
	 * Maps a global hit index to its page and copies that hit's first rect into hitRect. Example:
	 * pages with 3, 0 and 4 hits put index 5 on page 2 at local index 2. An index past the end
	 * returns searchResults.length.
	 */
	private int findCharPage(int globalHitIndex)
	{
		if (searchResults == null)
			return -1;
		
		int currentPageHitStart = 0;
		int currentPageHitEnd = 0;
		
		int page;
		for (page=0; page<searchResults.length; page++)
		{
			if (searchResults[page] == null)
				continue;
			currentPageHitEnd = currentPageHitStart + searchResults[page].size();
			if (currentPageHitStart <= globalHitIndex && currentPageHitEnd > globalHitIndex)
			{
				hitRect.set((Rect)((ArrayList)searchResults[page].get(globalHitIndex-currentPageHitStart)).get(0));
				break;
			}
			currentPageHitStart = currentPageHitEnd;
		}
		return page;
	}
	
	/**
	 * Steps back, wrapping from 0 to the last hit. The view scrolls only when the hit is not fully
	 * visible, bringing its bottom-right corner to 20% inside the view's bottom-right.
	 */
	public final void prevHit()
    {
        if (hitCount <= 0)
        	return;
        curHit--;
        if (curHit<0)
        	curHit = hitCount-1;
        hitPage = findCharPage(curHit);
        PageRenderer p = pages[hitPage];
		float fitScale = p.getFitScale();
		// Converts from page units to content coordinates: scale by the fit scale, then shift by
		// the page's scaled origin.
		hitRect.left = hitRect.left * fitScale;
		hitRect.top = hitRect.top * fitScale;
		hitRect.right = hitRect.right * fitScale;
		hitRect.bottom = hitRect.bottom * fitScale;
		hitRect.offset(p.scaledOffsetX(scale), p.scaledOffsetY(scale));
		RectF view = new RectF(0, 0, getViewWidth(), getViewHeight());
		view.offset(getScrollX(), getScrollY());
		if (!view.contains(hitRect))
		{
			scrollByDelta(hitRect.right-(view.right-view.width()*0.2f), hitRect.bottom-(view.bottom-view.height()*0.2f), false);
		}
		invalidate();
        return;
    }
	
	/**
	 * Steps forward, wrapping from the last hit back to 0.
	 */
	public final void nextHit()
    {
        if (hitCount <= 0)
        	return;
        curHit++;
        if (curHit >= hitCount)
        	curHit = 0;
        focusHit();
        invalidate();
        return;
    }
	
	/**
	 * Like prevHit, but places the hit's top-left corner 20% inside the view's top-left when it is
	 * not fully visible.
	 */
	final void focusHit()
	{
        hitPage = findCharPage(curHit);
        PageRenderer p = pages[hitPage];
		float fitScale = p.getFitScale();
		hitRect.left = hitRect.left * fitScale;
		hitRect.top = hitRect.top * fitScale;
		hitRect.right = hitRect.right * fitScale;
		hitRect.bottom = hitRect.bottom * fitScale;
		hitRect.offset(p.scaledOffsetX(scale), p.scaledOffsetY(scale));
		RectF view = new RectF(0, 0, getViewWidth(), getViewHeight());
		view.offset(getScrollX(), getScrollY());
		if (!view.contains(hitRect))
		{
			scrollByDelta(hitRect.left-(view.left+view.width()*0.2f), hitRect.top-(view.top+view.height()*0.2f), false);
		}
		return;
	}

	// 返回的是实际的页面高度屏幕坐标。这应该被使用评估
	// Y坐标，因为它考虑了页面大小和缩放，但不是原点。
	public final float scalePageSize(int pageno, float y)
	{
		return getPage(pageno).getFitScale() * y;
	}

	public final int getTopBarHeight()
	{
		return topBarHeight;
	}
	
	public final int getBottomBarHeight()
	{
		return bottomBarHeight;
	}
	
	// 页面与可视区域相交，或强制更新时返回true
	public final boolean isPageVisible(PageRenderer page, boolean update)
	{
    	// Overwrites visibleRect, which onDraw also uses as scratch.
    	visibleRect.set(getScrollX(), getScrollY(), getScrollX()+getWidth(), getScrollY()+getHeight());
    	Rect prect = new Rect(page.scaledOffsetX(scale), page.scaledOffsetY(scale), page.scaledRightAt(scale), page.scaledBottomAt(scale));
    	return visibleRect.intersect(prect) || update;

    }

	// 单击抬起：选择状态下取消选择，否则切换工具栏显示位置
	void handleSingleTapUp(MotionEvent event)
	{
		if (isSelecting())
		{
			clearSelection();
			singleTapHandled = true;
			return;
		}
		singleTapHandled = false;
		// Only when scrolled past the top: the toolbar offset toggles between 0 and -topBarHeight
		// and is sent as touch_y.
		if (getScrollY() > 0)
		{
			float touchY;
			if (Float.compare(defaultScrollY, 0.0f) == 0)
				touchY = -topBarHeight;
			else
				touchY = 0.0f;
			Bundle data = new Bundle();
			data.putFloat("touch_x", 0.0f);
			data.putFloat("touch_y", touchY);
			data.putFloat("touch_ratio", getScrollRatio());
			reader.notifyCallback50(data);
			defaultScrollY = touchY;
		}
	}

	// 长按：在按下位置开始选择文本
	void handleLongPress(MotionEvent event)
	{
		// Pressing on the held handle keeps the selection; otherwise it restarts as a zero-size
		// box at the press point.
		if (isSelecting())
		{
			if (activeBar != null && activeBar.hitTest((int)(event.getX() + getScrollX()), (int)(event.getY() + getScrollY())))
				return;
			clearSelection();
		}
		selectPage = findPageAt((int)(event.getY() + getScrollY()), scale);
		if (selectPage >= 0)
		{
			cancelSelectTask();
			float pageX = toPageX(event.getX() + getScrollX());
			float pageY = toPageY(event.getY() + getScrollY());
			selectText(pageX, pageY, pageX, pageY);
		}
	}

	// 单击确认：返回true表示已处理
	boolean handleSingleTapConfirmed(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		if (reader.selectObjectAt(x, y))
			return true;
		if (singleTapHandled)
			return true;
		if (reader.annotationEnabled)
		{
			reader.selectAnnotationAt(x, y, new TapPointCallback(this, x, y));
			return true;
		}
		if (reader.textSelectEnabled)
		{
			selectPage = findPageAt((int)(getScrollY() + y), scale);
			if (selectPage >= 0)
			{
				cancelSelectTask();
				// A tap that stopped a fling clears pending selection data but probes nothing.
				if (!singleTapPossible)
					return true;
				float pageX = toPageX(x + getScrollX());
				float pageY = toPageY(y + getScrollY());
				if (hitTestTask == null)
				{
					hitTestTask = new ImageHitExtractRunnable(this, pageX, pageY);
					taskExecutor.execute(hitTestTask);
				}
			}
		}
		return false;
	}

	// 后台读取当前选择页的文字框，按行分组；未命中文字时检测注释或图像
	void loadTextBoxes(float x0, float y0, float x1, float y1)
	{
		// Runs on the worker. Text and rect counts must both equal charCount; otherwise no lines
		// are built and the tap falls through to handleTap.
		PointF startBase = reader.getPageSize(selectPage);
		long pageHandle = taskExecutor.getPage(selectPage);
		long textPage = taskExecutor.loadTextPage(pageHandle);
		int charCount = taskExecutor.pdfium.getCharCount(textPage);
		if (charCount <= 0)
			taskExecutor.closeTextPage(textPage);
		else
		{
			String pageText = taskExecutor.pdfium.getPageText(textPage, 0, charCount);
			if (pageText != null && pageText.length() == charCount)
			{
				Rect[] rects = taskExecutor.getCharRects(pageHandle, textPage, 0, charCount, startBase);
				if (rects != null && rects.length == charCount)
				{
					List lines = new ArrayList<>();
					List line = new ArrayList<>();
					for (int i = 0; i < charCount; i++)
					{
						char ch = pageText.charAt(i);
						// Breaks lines at carriage return, newline and U+FFFE; characters with
						// empty boxes are skipped.
						if (ch == '\r' || ch == '\n' || ch == '\ufffe')
						{
							// 换行符结束当前行
							if (line.size() > 0)
							{
								alignLineBounds(line);
								lines.add(line);
							}
							line = new ArrayList<>();
						}
						else
						{
							Rect rect = rects[i];
							if (!rect.isEmpty())
							{
								CharRect charRect = new CharRect();
								charRect.appendChar(new RectF(rect.left, rect.top, rect.right, rect.bottom), ch);
								line.add(charRect);
							}
						}
					}
					if (line.size() > 0)
					{
						alignLineBounds(line);
						lines.add(line);
					}
					// A square 8 units to each side of the first point, in page units, decides
					// whether text was hit.
					RectF hitBox = new RectF(x0 - 8.0f, y0 - 8.0f, x0 + 8.0f, y0 + 8.0f);
					List hits = textSelector.findLinesInRect(hitBox, lines);
					taskExecutor.closeTextPage(textPage);
					if (hits.size() > 0)
					{
						dispatchSelection(lines, null, null);
						return;
					}
				}
				else
					taskExecutor.closeTextPage(textPage);
			}
			else
				taskExecutor.closeTextPage(textPage);
		}
		// The argument order here is x0, x1, y0, y1, unlike selectText's x0, y0, x1, y1. Every
		// earlier path has already closed textPage, so only the page handle is still in use.
		handleTap(startBase, pageHandle, x0, x1, y0, y1);
	}

	// 在主线程中布局页面并恢复滚动位置
	void applyPages(PageRenderer[] pages)
	{
		isScaling = false;
		scale = 1.0f;
		if (!reader.forceQuit.get())
		{
			try
			{
				this.pages = pages;
				int offsetY = 0;
				for (int i = 0; i < this.pages.length; i++)
				{
					PageRenderer page = this.pages[i];
					page.updateLayout(2, viewWidth, viewHeight, 0, 8);
					if (i == 0 && this.pages.length == 1 && reader.singlePageCenter)
					{
						// 单页时垂直居中
						int pageHeight = page.getPageHeight();
						// Example: 1000 px between the bars and a 600 px page give an offset of
						// 200.
						int space = viewHeight - topBarHeight - bottomBarHeight;
						if (space > pageHeight)
							offsetY = (space - pageHeight) / 2;
					}
					page.setZoom(scale, false);
					page.setOffset(0, offsetY);
					// The next page starts at this page's scaled extent.
					offsetY = page.getScaledExtent();
				}
				reader.documentReady = true;
				drawStarted = false;
				if (reader.positionSet && reader.position > 0)
				{
					// reader.position is in 1/10000 of the maximum scroll, the unit saveState
					// writes.
					scrollTo(0, (int)(reader.position / 10000f * Math.max(0, getContentBottom(scale) - getViewHeight())));
					reader.positionSet = false;
				}
				else
					scrollTo(0, -topBarHeight);
				defaultScrollY = -topBarHeight;
				invalidate();
				setCurPageID(findPageAt((int)(getScrollY() + getViewHeight()*getScrollRatio()), scale));
				// Thumb size is the fraction of the content that fits in the view.
				reader.notifyScrollThumbRatio((float)getViewHeight() / getContentBottom(scale));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}
