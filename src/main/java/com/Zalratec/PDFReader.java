/*
 * Runs a PDF reader embedded in a host app. It owns the document manager (codec), one PageRenderer
 * per page and the current page view, and it reports back to the host through an
 * IReaderCallbackListener using numeric action codes. The host calls setActivity, then setRootView
 * and then openBook. Document work is queued on the codec as runnables, and static helpers such as
 * onDocumentOpened take the results and hand the built pages to the view. doAction is the host's
 * single entry point: it dispatches on a method ID, answers capability queries by filling a
 * Bundle, and drives view modes, annotation modes, search, saving and export. toFinish tears
 * everything down and sets forceQuit so that queued work stops early.
 */
package com.Zalratec;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.Zalratec.annotation.AnnotationView;
import com.Zalratec.annotation.BaseAnnotation;
import com.Zalratec.annotation.AnnotationTool;
import com.Zalratec.annotation.TapCallback;
import com.Zalratec.engine.PdfEngineExecutor;
import com.Zalratec.d.SelectionState;
import com.Zalratec.e.AnnotStyle;
import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;
import com.tencent.mtt.external.reader.PDFOutlineData;
import com.tencent.pdfium.PDFAnnotation;
import com.tencent.pdfium.PDFium;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementing ComponentCallbacks2 lets onTrimMemory and onLowMemory drop the codec's bitmap
 * cache. The reader is registered for these callbacks in setActivity and unregistered in toFinish.
 */
public class PDFReader implements ComponentCallbacks2, IReader
{
	/**
	 * Static, so setLibsPath on any instance changes the value seen by every instance.
	 */
	public static String libsPath	= "";
	
	public Activity		activity;
	/**
	 * Both detectors are created in setActivity and passed to the scroll view and the annotation
	 * overlay, so views built before setActivity get null detectors; toFinish nulls the scale
	 * detector.
	 */
	private ScaleGestureDetector	scaleGestureDetector;
	private MultiFingerSlipDetector multiFingerSlipDetector;
	
	/**
	 * Created lazily by setRootView, or by export (11037) when no root was set. Every background
	 * job in this class is queued through codec.execute.
	 */
	PdfDocumentManager        codec;
	/**
	 * Built by onDocumentOpened with one renderer per page and null before a document opens. If
	 * forceQuit stops that build, the later slots stay null, which is why many callers null-check
	 * each entry.
	 */
	PageRenderer[]       pages;
	VelocityTracker velocityTracker;
	float lastTouchX;
	float lastTouchY;
	
	// 2: continuous page view, 1: single page mode
	private int			viewMode				= 2;
	public boolean		textSelectEnabled	= false;	
	public boolean annotationEnabled = false;
	public boolean singlePageCenter = false;
	
	/**
	 * -2 means there is nothing to restore. enterPageMode stores the orientation here before
	 * forcing one, and exitPageMode restores it unless the value is -2.
	 */
	private int			savedOrientation 	= -2;

	IReaderCallbackListener	listener		= null;
	
	public String			imageCachePath		= "";
	private FrameLayout		rootLayout			= null;
	public ReaderPageView		currentView			= null;
	PDFScrollView				pageView			= null;
	private PageListView	pageListView		= null;
	private Bitmap			selectBarBitmap		= null;
	
	/**
	 * Cleared by setRootView and toFinish. It gates the page-mode toggle, outline requests (308)
	 * and handing pages to a freshly switched view (10002).
	 */
	public boolean			documentReady		= false;
	/**
	 * Polled by onDocumentOpened and loadOutline so they can stop early. toFinish sets it and
	 * openBook clears it.
	 */
	public AtomicBoolean	forceQuit			= new AtomicBoolean(false);
	
	/**
	 * Set by action 7 along with positionSet, with -1 mapped to page 0.
	 */
	public int	position		= 0;
	public boolean	positionSet		= false;
	public int	bgColor		= Color.LTGRAY;
	public String bookPath		= null;
	public String fontsPath		= null;
	public String defaultPath	= null;
	public String bookHash		= null;
	
	/**
	 * The pending open task is kept so handlePassword and toFinish can remove it from the executor
	 * before it runs or before a new one replaces it.
	 */
	private	Runnable		openTask			= null;
	/**
	 * The last page-to-bitmap request (331). A new request removes the old task from the executor
	 * before it is queued.
	 */
	Runnable		pageTask			= null;
	/**
	 * Outline entries cached by loadOutline. Once non-null, action 308 only re-marks the current
	 * entry instead of reloading.
	 */
	private volatile ArrayList	outlines	= null;
	/**
	 * -1 means unknown, and the getters then fall back to the display size. Action 3 and the
	 * page-mode switches overwrite these values.
	 */
	private int 			viewWidth = -1;
	private int 			viewHeight = -1;
	int				pageCount = 0;
	/**
	 * Latch so the end-of-document callback 14 fires at most once per instance.
	 */
	private volatile boolean	lastPageReached	= false;
	/**
	 * Latch so notifyReady sends callback 62 at most once per instance.
	 */
	private volatile boolean notifiedDone    = false;
	AnnotationView		annotationView		= null;
	private Bitmap		delIcon				= null;
	private Bitmap		scaleIcon			= null;
	private Bitmap		rotateIcon			= null;
	/**
	 * Current annotation mode, with -1 for none. Set by action 11003, reset by reloadPages, and
	 * classified by isPenAnnotMode and isIdleMode.
	 */
	int 			annotMode			= -1;
	/**
	 * The first mode change after a reset clears the codec's pending pages exactly once. While it
	 * is set, notifySelection reports pdfCanAnno as false.
	 */
	public boolean annotationTouched = false;

	/**
	 * BitmapUtils also holds the per-mode colours and border widths later changed by 11011 and
	 * 11012 and written out by 11034.
	 */
	public PDFReader() {
		BitmapUtils.initDefaults();
	}
	
	/**
	 * Must run before setRootView builds any view, because the gesture detectors handed to the
	 * views are created here. Fling limits come from the device's ViewConfiguration.
	 */
	public void setActivity(Activity activity)
	{
		this.activity	= activity;
		if (activity != null) {
			activity.registerComponentCallbacks(this);
		}
		scaleGestureDetector = new ScaleGestureDetector(this.activity, new PinchZoomListener(this));
		final ViewConfiguration vc = ViewConfiguration.get(this.activity);
		int maxVelocity = vc.getScaledMaximumFlingVelocity();
		int minVelocity = vc.getScaledMinimumFlingVelocity();
		multiFingerSlipDetector = new MultiTouchHandler(this, maxVelocity, minVelocity);
	}
	
	/**
	 * Swaps the visible view to match viewMode. One scroll view and one page-list view are each
	 * created once and then reused. Failures are reported to the host through reportException
	 * instead of being thrown.
	 */
	private void refreshView()
	{
		if (rootLayout == null || activity == null)
			return;
		
		try
		{
			// The old view is detached first so the same view can be re-added without already
			// having a parent.
			if (currentView != null)
				rootLayout.removeView(currentView);
			if ( viewMode == 2 )
			{
				if (pageView == null)
				{
					pageView = new PDFScrollView(this, codec);
					pageView.setScaleGestureDetector(this.scaleGestureDetector);
					pageView.setMultiFingerSlipGestureDetector(this.multiFingerSlipDetector);
				}
				currentView		= pageView;
			}
			else
			{
				if (pageListView == null)
				{
					pageListView = new PageListView(this, codec);
				}
				currentView		= pageListView;
			}
			currentView.setSelectBarBitmap(selectBarBitmap);
			currentView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT,
					1));
			int viewWidth = getViewWidth();
			int viewHeight = getViewHeight();
			currentView.setViewSize(viewWidth, viewHeight);
			// Index 0 puts the page view beneath the annotation overlay, which is always added on
			// top.
			rootLayout.addView(currentView, 0);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			reportException(e);
		}
	}
	
	/**
	 * Shown means the overlay exists and is attached to some parent. Merely creating it is not
	 * enough.
	 */
	public final boolean isAnnotationViewShown()
	{
		return (annotationView != null && annotationView.getParent() != null);
	}
	
	/**
	 * The overlay is built once, and the icons are copied at that moment, so icons delivered later
	 * (11005, 11006, 11044) reach only an overlay that has not yet been created. The mode is
	 * updated on every call. The overlay is added without an index, so it sits above the page
	 * view.
	 */
	final void showAnnotationView()
	{
		if (activity == null)
		{
			return;
		}
		if (annotationView == null)
		{
			annotationView = new AnnotationView(activity, codec);
			annotationView.setScaleGestureDetector(this.scaleGestureDetector);
			annotationView.setMultiFingerSlipGestureDetector(this.multiFingerSlipDetector);
			annotationView.setDelIcon(delIcon);
			annotationView.setScaleIcon(scaleIcon);
			annotationView.setRotateIcon(rotateIcon);
			annotationView.setAxisConverter(pageView);
			annotationView.setPDFReader(this);
			annotationView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT,
					1));
		}
		annotationView.setAnnoMode(annotMode);
		if (annotationView.getParent() == null && rootLayout != null)
		{
			rootLayout.addView(annotationView);
		}
	}
	
	/**
	 * Clears the overlay's contents and then detaches it. detachAnnotationView only detaches, so
	 * the overlay keeps its state.
	 */
	public final void removeAnnotationView()
	{
		if (isAnnotationViewShown())
		{
			annotationView.clear();
			rootLayout.removeView(annotationView);
		}
	}
	
	private void detachAnnotationView() {
		if (isAnnotationViewShown()) {
			rootLayout.removeView(annotationView);
		}
	}

	/**
	 * Resets annotation state and the text selection. It then queues a clear task for every page
	 * that holds unsaved image items, followed by one ReloadRunnable queued after all of them.
	 */
	private void reloadPages() {
		annotationTouched = false;
		annotMode = -1;
		removeAnnotationView();
		if ( currentView != null && currentView.isSelecting() ) {
			currentView.clearSelection();
		}
		
		// Before a document is open there are no pages to reload.
		if (pages == null) {
			return;
		}
		for (int i=0; i<pages.length; i++) {
			PageRenderer page = pages[i];
			List annotations = page != null ? page.getAnnotations() : null;
			// annotations is null only when page is null, so the short-circuit keeps isEmpty from
			// being called on null.
			if (page != null && !annotations.isEmpty()) {
				ClearAnnotationsRunnable deleteTask = new ClearAnnotationsRunnable(this, annotations, page);
				codec.execute(deleteTask);
			}
		}
		codec.execute(new ReloadRunnable(this));
	}
	
	/**
	 * A null item is ignored. Otherwise the new rectangle is written by a task on the codec.
	 */
	public final void updateObjectRect(SelectionState item) {
		if (item == null) {
			return;
		}
		UpdateObjectRectRunnable updateTask = new UpdateObjectRectRunnable(this, item);
		codec.execute(updateTask);
	}
	
	/**
	 * A null item is ignored. Committing is done by RotateObjectRunnable on the codec.
	 */
	public final void commitObject(SelectionState item) {
		if (item == null) {
			return;
		}
		codec.execute(new RotateObjectRunnable(this, item));
	}
	
	/**
	 * The item's page index is range-checked against pages, and a null page slot is skipped.
	 */
	public final void deleteObject(SelectionState item) {
		if (item == null) {
			return;
		}
		int pageIndex = item.pageIndex;
		if (pageIndex >= 0 && pageIndex < pages.length) {
			PageRenderer page = pages[pageIndex];
			if (page != null) {
				codec.execute(new RemoveObjectRunnable(this, item, page));
			}
		}
	}
	
	// Selects the topmost image object under the given view point
	public final boolean selectObjectAt(float x, float y) {
		// A local copy of pageView is taken once, so the later uses stay consistent even if the
		// field changes.
		PDFScrollView pageView = this.pageView;
		if (pageView == null) {
			return false;
		}
		// y is truncated to a whole pixel only for the page lookup. The exact x and y are still
		// used for the page-point conversion.
		int pageIndex = pageView.getPageAtY((float) (int) y);
		if (pageIndex >= 0 && pageIndex < pages.length) {
			PageRenderer page = pages[pageIndex];
			if (page != null && !page.getAnnotations().isEmpty()) {
				PointF point = pageView.viewPointToPage(x, y, pageIndex);
				List annotations = page.getAnnotations();
				// Walks from the last item down, so of two overlapping items at indices 0 and 1
				// that both contain the point, index 1 is selected.
				for (int i = annotations.size() - 1; i >= 0; i--) {
					SelectionState item = (SelectionState) annotations.get(i);
					// point is in page coordinates from viewPointToPage, the same space as the
					// item bounds. Items without bounds are skipped.
					if (item.bounds != null && item.bounds.contains(point.x, point.y)) {
						showAnnotationView();
						annotationView.selectImage(item, false);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Modes 0, 1, 2, 4 and 9 count as pen modes. Modes 6 and 11 belong to neither this set nor the
	 * idle set.
	 */
	public final boolean isPenAnnotMode() {
		int mode = this.annotMode;
		return mode == 0 || mode == 1 || mode == 2 || mode == 4 || mode == 9;
	}
	
	/**
	 * Idle modes are -1, 3, 5, 7 and 8. onScroll removes the overlay while the mode is one of
	 * these.
	 */
	public final boolean isIdleMode() {
		int mode = this.annotMode;
		return mode == -1 || mode == 3 || mode == 7 || mode == 8 || mode == 5;
	}
	
	/**
	 * Returns false whenever the overlay is not attached.
	 */
	public final boolean hitTestAnnotation(float x, float y) {
		if (isAnnotationViewShown()) {
			return annotationView.hitTest(x, y);
		}
		return false;
	}
	
	/**
	 * The hit test runs as a codec task, and the callback receives its result; 11003 passes a null
	 * callback.
	 */
	public final void selectAnnotationAt(float x, float y, TapCallback callback) {
		PDFScrollView pageView = this.pageView;
		if (pageView == null) {
			return;
		}
		int pageIndex = pageView.getPageAtY((float) (int) y);
		PointF point = pageView.viewPointToPage(x, y, pageIndex);
		codec.execute(new HitTestRunnable(this, pageIndex, point, callback));
	}
	
	/**
	 * The axis converter is assigned before the origin is read, and the page is chosen from the
	 * origin's y. The add itself runs on the codec.
	 */
	public final void placeAnnotation(AnnotationTool anno) {
		PDFScrollView pageView = this.pageView;
		if (pageView == null) {
			return;
		}
		anno.setAxisConverter(pageView);
		PointF pos = anno.getOrigin();
		int pageIndex = pageView.getPageAtY((float) (int) pos.y);
		codec.execute(new AddAnnotationTask(this, pageIndex, anno));
	}
	
	/**
	 * Page lookup works as in placeAnnotation. The given PDFAnnotation is removed by a codec task.
	 */
	public final void deleteAnnotation(AnnotationTool anno, PDFAnnotation annotation) {
		PDFScrollView pageView = this.pageView;
		if (pageView == null) {
			return;
		}
		anno.setAxisConverter(pageView);
		PointF pos = anno.getOrigin();
		int pageIndex = pageView.getPageAtY((float) (int) pos.y);
		codec.execute(new AnnotationDeleteTask(this, pageIndex, annotation));
	}
	
	/**
	 * Page lookup works as in placeAnnotation, and the modification is written by a codec task.
	 */
	public final void updateAnnotation(AnnotationTool anno) {
		PDFScrollView pageView = this.pageView;
		if (pageView == null) {
			return;
		}
		anno.setAxisConverter(pageView);
		PointF pos = anno.getOrigin();
		int pageIndex = pageView.getPageAtY((float) (int) pos.y);
		codec.execute(new AnnotationModifyTask(this, pageIndex, anno));
	}
	
	/**
	 * Nothing happens without a listener. If the annotation's reader type differs from the current
	 * mode, its colour, width and type go out as 506; otherwise 507 is sent.
	 */
	public final void applyAnnotationStyle(BaseAnnotation anno) {
		if (anno == null) {
			return;
		}
		if (listener != null) {
			if (anno.getReaderType() != annotMode) {
				Bundle params = new Bundle();
				params.putInt("annoColor", anno.getColor());
				params.putFloat("annoBorderWidth", anno.getStrokeWidth());
				params.putInt("readerType", anno.getReaderType());
				listener.callbackAction(506, params, null);
			} else {
				notifyAnnotationCleared();
			}
		}
	}

	public final void notifyAnnotationCleared() {
		if (listener != null) {
			listener.callbackAction(507, null, null);
		}
	}

	/**
	 * The host is told first through 503, and the size and colour then reach the overlay even when
	 * there is no listener.
	 */
	public final void setAnnotationFont(int size, String color) {
		if (listener != null) {
			Bundle params = new Bundle();
			params.putInt("fontSize", size);
			params.putString("fontColor", color);
			listener.callbackAction(503, params, null);
		}
		applyFont(size, color);
	}
	
	private void applyFont(int size, String color) {
		if (isAnnotationViewShown()) {
			annotationView.updateText(size, color);
		}
	}
	
	/**
	 * Callback 104 reports the document as both modified and needing a save.
	 */
	public final void notifyModified() {
		if (listener != null) {
			Bundle params = new Bundle();
			params.putBoolean("modified", true);
			params.putBoolean("save", true);
			listener.callbackAction(104, params, null);
		}
	}
	
	/**
	 * Synchronized with openBook and toFinish. If codec construction fails, the failure is
	 * reported and the method returns before rootLayout is set. A view is built for the current
	 * mode only when none exists; otherwise the existing view's layout is stretched to fill the
	 * parent.
	 */
	public synchronized void setRootView(View view)
	{
		try {
			if (codec == null)
				codec = new PdfDocumentManager(this);
		}
		catch (RuntimeException e)
		{
			reportException(e);
			return;
		}
		catch (Error e)
		{
			reportException(e);
			return;
		}

		documentReady	= false;
		rootLayout		= (FrameLayout) view;

		if (currentView == null)
		{
			if ( viewMode == 2 )
			{
				if (pageView == null)
				{
					pageView = new PDFScrollView(this, codec);
				}
				pageView.setScaleGestureDetector(scaleGestureDetector);
				pageView.setMultiFingerSlipGestureDetector(multiFingerSlipDetector);
				currentView	= pageView;
			}
			else
			{
				if (pageListView == null)
				{
					pageListView	= new PageListView(this, codec);
				}
				currentView	= pageListView;
			}
			
			currentView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT,
					1));
		}
		else
		{
			ViewGroup.LayoutParams params = currentView.getLayoutParams();
			params.width = ViewGroup.LayoutParams.FILL_PARENT;
			params.height = ViewGroup.LayoutParams.FILL_PARENT;
			currentView.setLayoutParams(params);
		}
		int viewWidth = getViewWidth();
		int viewHeight = getViewHeight();
		currentView.setViewSize(viewWidth, viewHeight);
		
		// A view still attached to an earlier root is removed first, because Android's addView
		// rejects a child that already has a parent. Only FrameLayout parents are handled.
		ViewParent parent = currentView.getParent();
		if (parent != null && parent instanceof FrameLayout) {
			((FrameLayout)parent).removeView(currentView);
		}
		rootLayout.addView(currentView);
	}
	
	/**
	 * The display width is cached on first use. Without an activity, -1 is returned.
	 */
	private int getViewWidth() {
		if (this.viewWidth == -1 && activity != null) {
			this.viewWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		}
		return this.viewWidth;
	}
	
	/**
	 * Same caching as getViewWidth, using the display height.
	 */
	private int getViewHeight() {
		if (this.viewHeight == -1 && activity != null) {
			this.viewHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		}
		return this.viewHeight;
	}
	
	/**
	 * Returns null before the pages are built, for an index at or past the end, or for an empty
	 * slot.
	 */
	public final PointF getPageSize(int pageID)
	{
		if (pages != null && pageID < pages.length)
		{
			PageRenderer page = pages[pageID];
			if (page != null)
			{
				return page.getPageSize();
			}
		}
		return null;
	}
	
	/**
	 * Callback 1 carries a 1-based page number, so pageID 4 of 5 reports cur_page 5. The
	 * end-of-document callback 14 fires once: in single-page mode simply on reaching the last
	 * index, and in scroll mode only when scrollY plus the view height reaches that page's scaled
	 * bottom.
	 */
	public final void onPageChanged(int oldPageID, int pageID)
	{
		int pageCount = this.pageCount;
		if ( oldPageID != pageID )
		{
			
			Bundle params = new Bundle();
			params.putInt("cur_page", pageID + 1);
			params.putInt("page_count", pageCount);
			if (listener != null)
				listener.callbackAction(1, params, null);
		}
		if (!lastPageReached && pageID+1 == pageCount)
		{
			if (this.viewMode == 1) {
				lastPageReached = true;
				if (listener != null)
					this.listener.callbackAction(14, null, null);
			} else {
				PDFScrollView pageView = this.pageView;
				if (pageView != null) {
					PageRenderer page = pages[pageID];
					if (page != null && (pageView.getScrollY() + pageView.getViewHeight() >= page.getScaledBottom())) {
						lastPageReached = true;
						if (listener != null)
							this.listener.callbackAction(14, null, null);
					}
				}
			}
		}
	}

	/**
	 * Reached from action 309. The replacement is an OpenFileTask carrying the password, stored in
	 * openTask so toFinish can cancel it.
	 */
	private synchronized void handlePassword(Bundle params)
	{
		if (codec != null && params.containsKey("pwd") && !TextUtils.isEmpty(this.bookPath)) {
			String pwd = params.getString("pwd");
			// Only runs when the bundle holds "pwd" and a book path is set. The
			// earlier open task is removed before the new one is queued.
			Runnable oldOpenTask = this.openTask;
			PdfEngineExecutor.getInstance().removeTask(oldOpenTask);
			
			OpenFileTask task = new OpenFileTask(this, pwd);
			openTask = task;
			codec.execute(task);
		}
	}
	
	/**
	 * A null codec means setRootView never succeeded. forceQuit is cleared so the open task and
	 * onDocumentOpened are not stopped by an earlier close.
	 */
	public synchronized void openBook(String path, String bookHash) {
		if (codec == null) {
			failOpen("null codec");
			return;
		}
		if (TextUtils.isEmpty(path)) {
			failOpen("path empty");
			return;
		}
		forceQuit.set(false);

		OpenBookTask task = new OpenBookTask(this, path, bookHash);
		openTask = task;
		codec.execute(task);
	}
	
	/**
	 * The full text, made of the header in braces, the message in angle brackets and every stack
	 * frame, goes out through callback 210. The short error code is then chosen: a header starting
	 * with "%PDF-" gives 30005 when the message starts with "FileNotFound" and 30001 otherwise,
	 * and any other header gives 30002.
	 */
	public final void reportOpenError(Throwable e, String path) {
		String errMsg = e.getMessage();
		String header = readPdfHeader(path);
		StackTraceElement[] tempTrace = e.getStackTrace();
		Formatter f	= new Formatter();
		f.format("{%s}<%s>", header, e.getMessage());
		int	count = tempTrace.length;
		if (tempTrace != null) {
			for (int i=0; i<count; i++) {
				f.format("[%d]%s.%s(%s:%d)", i, tempTrace[i].getClassName(), tempTrace[i].getMethodName(), tempTrace[i].getFileName(), tempTrace[i].getLineNumber());
			}
		}

		if (!TextUtils.isEmpty(header) && header.startsWith("%PDF-")) {
			if (errMsg != null && errMsg.startsWith("FileNotFound")) {
				notifyErrorWithCode(30005, f.toString());
				notifyErrorCode(30005, errMsg);
			} else {
				notifyErrorWithCode(30001, f.toString());
				notifyErrorCode(30001, errMsg);
			}
		} else {
			notifyErrorWithCode(30002, f.toString());
			notifyErrorCode(30002, String.format("header:%s|errmsg:%s|", header, errMsg));
		}
		f.close();
	}

	/**
	 * Reads at most the first 20 bytes and decodes them as UTF-8. An empty file gives null, and
	 * read failures give fixed text that does not start with "%PDF-", so reportOpenError then
	 * classifies the file as 30002.
	 */
	private static String readPdfHeader(String path) {
		String header;
		try (FileInputStream	fis	= new FileInputStream(new File(path))) {
			byte[] data	= new byte[20];
			int nRead = fis.read(data);
			header	= nRead > 0 ? new String(data, 0, nRead, "utf-8") : null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			header	= "getPDFHeader file not found";
		} catch (IOException e) {
			e.printStackTrace();
			header	= "getPDFHeader ioexception";
		}
		return header;
	}
	
	public void setListener(IReaderCallbackListener listener)
	{
		this.listener	= listener;
	}
	
	public final void onSingleTap(int x, int y) {
		if (listener != null) {
			listener.onSingleTap(x, y);
		}
	}
	
	public final void onScrollBegin(float scrollX) {
		if (listener != null) {
			listener.onScrollBegin(scrollX);
		}
	}
	
	/**
	 * Besides forwarding, scrolling in an idle mode removes and clears the overlay.
	 */
	public final void onScroll(float scrollX) {
		if (listener != null) {
			listener.onScroll(scrollX);
		}
		if (isIdleMode()) {
			removeAnnotationView();
		}
	}
	
	public final void onScrollEnd(float scrollX) {
		if (listener != null) {
			listener.onScrollEnd(scrollX);
		}
	}
	
	public final void onScaleBegin(float scale) {
		if (listener != null) {
			listener.onScaleBegin(scale);
		}
	}
	
	public final void onScaleEnd(float scale) {
		if (listener != null) {
			listener.onScaleEnd(scale);
		}
	}

	public final void notifyCallback50(Bundle params) {
		if (listener != null) {
			listener.callbackAction(50, params, null);
		}
	}

	public final void notifyScrollThumbRatio(float ratio) {
		if (listener != null) {
			listener.notifyScrollThumbRatio(ratio);
		}
	}

	public final void notifyStop() {
		if (listener != null) {
			listener.callbackAction(12, null, null);
		}
	}
	
	/**
	 * Only the first call sends callback 62, even when no listener is set at that moment.
	 */
	public final void notifyReady() {
		if (notifiedDone) {
			return;
		}
		notifiedDone = true;
		if (listener != null) {
			listener.callbackAction(62, null, null);
		}
	}
	
	/**
	 * Sends callback 19 with the code and a realtype of "unknown" for 30002 or "pdf" for anything
	 * else. Because && binds tighter than ||, the damaged-file message is added for 30004 whatever
	 * errMsg is, and for 30001 only when errMsg starts with "BadFormat". For 30002 a second
	 * callback 19 follows, carrying -101, the raw message and the category UNEXPECTEDFILE.
	 */
	public final void notifyErrorCode(final int errorCode, String errMsg)
	{
		
		if (listener != null)
		{
			boolean unknownFormat = ((errorCode == 30002));
			int customErrCode = -101;
			Bundle params = new Bundle();
			String realtype	= unknownFormat ? "unknown" : "pdf";
			params.putInt("errcode", errorCode);
			params.putString("realtype", realtype);
			if (unknownFormat)
			{
				params.putString("errmsg", "文件格式错误，无法打开");
			} else if (errorCode == 30001 && errMsg != null && errMsg.startsWith("BadFormat") || errorCode == 30004) {
				params.putString("errmsg", "文件格式损坏，无法打开");
			}
			listener.callbackAction(19, params, errorCode);
			if (unknownFormat)
			{
				Bundle paramsUnkown = new Bundle();
				paramsUnkown.putInt("errcode", customErrCode);
				paramsUnkown.putString("errmsg", errMsg);
				paramsUnkown.putString("category", "UNEXPECTEDFILE");
				listener.callbackAction(19, paramsUnkown, errorCode);		//回调未知文件格式错误, 回调前先回调30002
			}
		}
	}
	
	/**
	 * forceQuit is set before the open task is removed, so a task that has already started can see
	 * it. The views are detached and cleared, then activity, listener and detector references are
	 * dropped. The codec is flagged as closing, its outline and bitmap cache are emptied and
	 * native work is asked to stop, and only after that is CloseDocumentTask queued.
	 */
	public synchronized void toFinish()
	{
		if (activity != null) {
			activity.unregisterComponentCallbacks(this);
		}
		if (pageView != null) {
			pageView.clearSearch();
		}
		forceQuit.set(true);
		if (codec != null) {
			Runnable oldOpenTask = this.openTask;
			PdfEngineExecutor.getInstance().removeTask(oldOpenTask);
		}
		openTask	= null;
		documentReady	= false;
		if (rootLayout != null)
		{
			if (currentView != null)
			{
				if (currentView.getParent() == rootLayout) {
					rootLayout.removeView(currentView);
				}
				currentView.clear();
				currentView = null;
			}
			rootLayout			= null;
			pageView			= null;
			pageListView		= null;
		}
		activity				= null;
		listener				= null;
		currentView				= null;
		scaleGestureDetector	= null;
		
		if (codec != null)
		{
			codec.closing.set(true);
			if (codec.outline != null)
				codec.outline.clear();
			codec.clearBitmapCache();
			codec.pdfium.forceStop(codec.docPtr);
			PdfEngineExecutor.getInstance().execute(new CloseDocumentTask(codec));
		}
	}

	/**
	 * Both the failure callback and error 30001 are skipped when no listener is set.
	 */
	private void failOpen(String errMsg) {
		if (listener != null) {
			listener.openBookFailed();
			notifyErrorCode(30001, errMsg);
		}
	}
	
	@Override
	public void setLibsPath(String path, String fontsPath) {
		libsPath = path;
		this.fontsPath = fontsPath;
	}
	
	/**
	 * With no view, the document counts as being at the top.
	 */
	public boolean isDocumentTop()
	{
		return (currentView == null ? true : currentView.isAtTop());
	}
	
	/**
	 * param1 usually carries input, and param2 is usually a Bundle filled as the answer. Most
	 * capability queries just put a true flag into param2. Unknown IDs fall through to default and
	 * do nothing.
	 */
	public void doAction(int methodID, Object param1, Object param2)
	{
		switch (methodID)
		{
			case 1:
				if (param2 != null && param2 instanceof Bundle)
				{
					((Bundle)param2).putBoolean("scale", true);
				}
				break;
			// Takes the view size from the host and corrects it for the requested orientation. For
			// example, 1080 by 1920 in landscape becomes width 1920 and height 1080, while reverse
			// portrait forces the smaller side as width. Other orientations keep the bundle values
			// as given.
			case 3:
			{
				if (currentView != null && param1 instanceof Bundle) {
					Bundle bundle = ((Bundle)param1);
					viewWidth = bundle.getInt("view_width");
					viewHeight = bundle.getInt("view_height");
					int orientation;
					if (activity == null)
					{
						orientation = -2;
					}
					else
					{
						orientation = activity.getRequestedOrientation();
					}
					if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
					{
						viewWidth = Math.max(bundle.getInt("view_width"), bundle.getInt("view_height"));
						viewHeight = Math.min(bundle.getInt("view_width"), bundle.getInt("view_height"));
					}
					else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
					{
						viewWidth = Math.min(bundle.getInt("view_width"), bundle.getInt("view_height"));
						viewHeight = Math.max(bundle.getInt("view_width"), bundle.getInt("view_height"));
					}
					currentView.setDefinedViewSize(viewWidth, viewHeight);
					if (isAnnotationViewShown()) {
						annotationView.showSelectedHandles();
					}
				}
				break;
			}
			// The start position is only stored here, and positionSet records that the host gave
			// one.
			case 7:
			{
				if (param1 != null && param1 instanceof Bundle)
				{
					positionSet	= true;
					
					this.position	= ((Bundle)param1).getInt("Position");
					if (position == -1)
						position	= 0;
				}
				break;
			}
			case 8:
				if (currentView != null && param2 instanceof Bundle)
					currentView.saveState((Bundle)param2);
				break;
			// The colour is stored in every mode but pushed to the view right away only in
			// single-page mode.
			case 15: {
				if (param1 instanceof Bundle) {
					Bundle bundle = ((Bundle)param1);
					if (this.currentView != null && bundle.containsKey("bgColor")) {
						bgColor	= bundle.getInt("bgColor");
						if (this.viewMode == 1) {
							this.currentView.setColor(bundle.getInt("bgColor"));
						}
					}
				}
				break;
			}
			case 10030:
			case 11036:
				if (param2 instanceof Bundle) {
					((Bundle)param2).putBoolean("support", true);
				}
				break;
			// A Bundle in param2 makes this a capability query. Otherwise it toggles the mode, and
			// the inner break stops exitPageMode from running right after enterPageMode.
			case 22:
				if (param2 != null && param2 instanceof Bundle)
				{
					((Bundle)param2).putBoolean("support", true);
				}
				else
				{
					if (viewMode != 1)
					{
						enterPageMode();
						break;
					}
					exitPageMode();
				}
				break;
			// The back key is consumed only in single-page mode, where it returns to the scroll
			// view and reports handleBack true.
			case 20000:
				if (param2 != null && param2 instanceof Bundle)
				{
					Bundle result	= (Bundle)param2;
					if (viewMode == 1)
					{
						exitPageMode();
						result.putBoolean("handleBack", true);
						break;
					}
					
					result.putBoolean("handleBack", false);
				}
				break;
			// An immutable ARGB_8888 copy is kept, so views created later by refreshView receive
			// the same bar image.
			case 31:
				try {
					if (param1 instanceof Bitmap) {
						selectBarBitmap = ((Bitmap)param1).copy(Bitmap.Config.ARGB_8888, false);
						if (this.currentView != null) {
							this.currentView.setSelectBarBitmap(selectBarBitmap);
						}
					}
				} catch (Throwable e) {
					reportException(e);
					e.printStackTrace();
				}
				break;
			case 33:
				this.currentView.clearSelection();
				break;
			// Each key is optional and applied on its own. The title and bottom heights need a
			// current view, while centring is stored even without one.
			case 58:
				if (param1 != null && param1 instanceof Bundle) {
					Bundle bundle = (Bundle)param1;
					if (this.currentView != null && bundle.containsKey("extra_title_height")) {
						int titleHeight = bundle.getInt("extra_title_height");
						this.currentView.setScrollInitHeight(titleHeight);
					}
					if (bundle.containsKey("extra_scroll_query_support") && param2 != null && param2 instanceof Bundle) {
						((Bundle)param2).putBoolean("extra_supported", true);
					}
					if (this.currentView != null && bundle.containsKey("extra_bottom_height")) {
						int bottomHeight = bundle.getInt("extra_bottom_height");
						this.currentView.setScrollBottomHeight(bottomHeight);
					}
					if (bundle.containsKey("extra_single_page_center")) {
						singlePageCenter = bundle.getBoolean("extra_single_page_center");
					}
				}
				break;
			// Both params must be Bundles, although only param1 is read.
			case 309:
				if (param1 instanceof Bundle && param2 instanceof Bundle) {
					handlePassword((Bundle)param1);
				}
				break;
			case 312:
				if (param2 instanceof Bundle) {
					((Bundle)param2).putBoolean("encryptEnabled", true);
				}
				break;
			// A negative percent is clamped to 0. The overlay is detached but keeps its state.
			case 350:
				if (param1 instanceof Bundle) {
					int percent = ((Bundle)param1).getInt("percent");
					if (percent < 0) {
						percent = 0;
					}
					pageView.scrollToProgress(percent);
					detachAnnotationView();
				}
				break;
			case 10000:
				if (param2 != null && param2 instanceof Bundle) {
					((Bundle)param2).putString("version", "11.6.1.1");
				}
				break;
			case 10001:
				if (param2 != null && param2 instanceof Bundle) {
					((Bundle)param2).putString("name", "PDFReader");
				}
				break;
			// Mode 2 selects the scroll view and any other value selects single-page mode.
			case 10002:
				if (param1 != null && param1 instanceof Bundle) {
					if (((Bundle)param1).getInt("mode") == 2) {
						this.viewMode = 2;
					} else {
						this.viewMode = 1;
					}
					refreshView();
					// A view switched in while a document is open gets its pages, as the toggle
					// (22) gives them.
					if (documentReady) {
						currentView.setPages(pages);
					}
				}
				break;
			case 10024:
				if (param1 instanceof Bundle) {
					Bundle bundle = ((Bundle)param1);
					if (bundle.containsKey("enable")) {
						textSelectEnabled = bundle.getBoolean("enable");
					}
				}
				break;
			// The current mode is written into param1, not param2.
			case 11000:
				if (param1 != null && param1 instanceof Bundle) {
					((Bundle)param1).putInt("AnnotationMode", annotMode);
				}
				break;
			case 11001:
				if (param2 != null && param2 instanceof Bundle) {
					((Bundle)param2).putBoolean("support_annotation", true);
				}
				break;
			// Central annotation-mode switch. The modes listed below show the overlay. Mode -1
			// with both point coordinates set hit-tests an existing annotation at that point, and
			// every other case detaches the overlay.
			case 11003:
				if (param1 instanceof Bundle) {
					Bundle bundle = ((Bundle)param1);
					annotMode = bundle.getInt("AnnoMode", -1);
					int pointX = bundle.getInt("pointX", -1);
					int pointY = bundle.getInt("pointY", -1);
					
					boolean needShowAnnotView = 
						annotMode == 0
						|| annotMode == 1
						|| annotMode == 2
						|| annotMode == 4
						|| annotMode == 5
						|| annotMode == 6
						|| annotMode == 9
						|| annotMode == 11;
					
					if (needShowAnnotView) {
						showAnnotationView();
					} else if (annotMode == -1 && pointX != -1 && pointY != -1) {
						selectAnnotationAt(pointX, pointY, null);
					} else {
						detachAnnotationView();
					}
					// Only modes -1, 3, 8 and 7 mark up the selected text through markupSelection.
					// Every other mode, or a selection that is not on text, clears the selection.
					if (currentView != null && currentView.isSelecting()) {
						if (currentView.isTextSelected()) {
							if (annotMode == -1
								|| annotMode == 3
								|| annotMode == 8
								|| annotMode == 7) {
								currentView.markupSelection(annotMode);
							} else {
								currentView.clearSelection();
							}
						} else {
							currentView.clearSelection();
						}
					}
					
					// The first mode change after a reload clears the codec's pending pages.
					if (!annotationTouched) {
						annotationTouched = true;
						codec.clearPendingPages();
					}
					
					// Inserts an image or a signature. A signature is fixed in rotation at base
					// scale 0.2, while a plain image can rotate at base scale 0.67. The id is the
					// current time in milliseconds, and the name is that id with a prefix.
					if (annotMode == 5) {
						String imagePath = bundle.getString("sigPath",null);
						boolean isSignature = bundle.getBoolean("isSignature", true);
						if (!TextUtils.isEmpty(imagePath) && isAnnotationViewShown()) {
							SelectionState selectedItem = new SelectionState();
							if (isSignature) {
								selectedItem.rotatable = false;
								selectedItem.baseScale = 0.2f;
							} else {
								selectedItem.rotatable = true;
								selectedItem.baseScale = 0.67f;
							}
							selectedItem.imagePath = imagePath;
							BitmapFactory.Options ops = new BitmapFactory.Options();
							// Only the image bounds are decoded here, so no pixel memory is
							// allocated. A file that fails to decode gives a size of -1.
							ops.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(imagePath, ops);
							selectedItem.origHeight = ops.outHeight;
							selectedItem.origWidth = ops.outWidth;
							selectedItem.annotId = System.currentTimeMillis();
							selectedItem.name = "DocReader" + selectedItem.annotId;

							annotationView.fitImageToScreen(selectedItem);
							// pageIndex is read after fitImageToScreen. The item is stored on a
							// page, marked modified, selected and rendered only when that index is
							// in range.
							if (selectedItem.pageIndex >= 0 && selectedItem.pageIndex < pages.length) {
								PageRenderer page = pages[selectedItem.pageIndex];
								if (page != null) {
									List annotations = page.getAnnotations();
									annotations.add(selectedItem);
									notifyModified();
									codec.addPendingPage(selectedItem.pageIndex);
								}
								annotationView.selectImage(selectedItem,true);
								RenderObjectRunnable task = new RenderObjectRunnable(this, selectedItem);
								codec.execute(task);
							}
						}
					} else if (annotMode == 6) {
						int fontSize = bundle.getInt("fontSize", 54);
						String fontColor = bundle.getString("fontColor", "#ff000000");
						annotationView.addTextEditor();
						setAnnotationFont(fontSize, fontColor);
					} else if (annotMode == 11) {
						String stampString = bundle.getString("stamp_string");
						int stampHeight = bundle.getInt("string_height");
						int stampWidth = bundle.getInt("string_width");
						annotationView.addStamp(stampString, stampWidth, stampHeight);
					}
				}
				break;
			// Discards unsaved image items and reloads every page.
			case 11004:
				reloadPages();
				break;
			// Stored only, and used when the overlay is first built.
			case 11005:
				if (param1 instanceof Bitmap) {
					delIcon = (Bitmap)param1;
				}
				break;
			case 11006:
				if (param1 instanceof Bitmap) {
					scaleIcon = (Bitmap)param1;
				}
				break;
			case 11007:
				if (param2 != null && param2 instanceof Bundle) {
					((Bundle)param2).putBoolean("support_ink", true);
				}
				break;
			case 11008:
				if (param2 != null && param2 instanceof Bundle) {
					((Bundle)param2).putBoolean("support_signature", true);
				}
				break;
			case 11009:
				if (param2 != null && param2 instanceof Bundle) {
					((Bundle)param2).putBoolean("support_freetext", true);
				}
				break;
			// A missing size is passed on as 0.
			case 11010:
				if (param1 instanceof Bundle) {
					Bundle bundle = (Bundle)param1;
					int fontSize = bundle.getInt("fontSize", 0);
					String fontColor = bundle.getString("fontColor");
					setAnnotationFont(fontSize, fontColor);
				}
				break;
			// A colour of 0 is ignored. The colour goes to the selected overlay annotation of the
			// same type if there is one, else to a selected text markup of the same type, else it
			// becomes the stored default for the current mode when a mode is set.
			case 11011:
				if (param1 instanceof Bundle) {
					Bundle bundle = (Bundle)param1;
					int lineColor = bundle.getInt("annoColor",0);
					int readerType = bundle.getInt("readerType", -1);
					if (lineColor != 0) {
						if (isSameAnnotType(readerType)) {
							annotationView.setAnnoColor(lineColor);
						} else {
							boolean applyText = pageView != null && pageView.isSelecting() && pageView.isTextSelected() && pageView.getAnnoText() != null && readerType == pageView.getAnnoText().getReaderType();
							if (applyText) {
								pageView.setTextAnnoColor(lineColor);
							} else if (annotMode != -1) {
								BitmapUtils.putColor(annotMode, lineColor);
							}
						}
					}
				}
				break;
			// Same routing as 11011 for the border width: a width of 0 is ignored, and there is no
			// text-markup step.
			case 11012:
				if (param1 instanceof Bundle) {
					Bundle bundle = (Bundle)param1;
					float width = bundle.getFloat("annoBorderWidth", 0);
					int readerType = bundle.getInt("readerType", -1);
					if (width != 0) {
						if (isSameAnnotType(readerType)) {
							annotationView.setAnnoStrokeWidth(width);
						} else if (annotMode != -1) {
							BitmapUtils.putBorderSize(annotMode, width);
						}
					}
				}
				break;
			case 11030:
				if (param2 != null && param2 instanceof Bundle) {
					((Bundle)param2).putBoolean("support_scrollBar", true);
				}
				break;
			case 11031:
				if (param1 instanceof Bundle) {
					Bundle bundle = ((Bundle)param1);
					if (bundle.containsKey("enable")) {
						annotationEnabled = bundle.getBoolean("enable");
					}
				}
				break;
			case 11032:
				if (param2 != null && param2 instanceof Bundle) {
					((Bundle)param2).putBoolean("support_strikeout", true);
				}
				break;
			case 11033:
				if (param2 != null && param2 instanceof Bundle) {
					((Bundle)param2).putBoolean("support_underline", true);
				}
				break;
			// Besides the flag, the stored per-mode styles are written into the answer bundle.
			case 11034:
				if (param2 != null && param2 instanceof Bundle) {
					Bundle bundle = ((Bundle)param2);
					bundle.putBoolean("support_set_color", true);
					BitmapUtils.saveToBundle(bundle);
				}
				break;
			case 11035:
				if (param2 != null && param2 instanceof Bundle) {
					((Bundle)param2).putBoolean("support_arrow", true);
				}
				break;
			case 11037:
				if (param1 instanceof Bundle) {
					Bundle bundle = (Bundle)param1;
					List imgs = bundle.getStringArrayList("imgs");
					String dest = bundle.getString("dest",null);
					// Missing images or a missing destination report -1, and a missing activity
					// reports -2, both through notifyExportResult.
					if (imgs == null || imgs.isEmpty() || TextUtils.isEmpty(dest)) {
						notifyExportResult(dest, -1, true);
					} else if (activity == null) {
						notifyExportResult(dest, -2, true);
					} else {
						// Export can run without an open document, so the codec is created here if
						// setRootView has not made it.
						if (codec == null) {
							codec = new PdfDocumentManager(this);
						}
						ExportRunnable task = new ExportRunnable(this, imgs, dest);
						codec.execute(task);
					}
				}
				break;
			// Values missing from the bundle fall back to a preset colour, a size of 0x60 (96) and
			// a 45 degree angle.
			case 11041:
				if (param1 instanceof Bundle) {
					Bundle bundle = ((Bundle)param1);
					int color = bundle.getInt("waterMarkColor", 0x30000000);
					int fontSize = bundle.getInt("waterMarkSize", 0x60);
					int rotateAngle = bundle.getInt("waterMarkAngle", 45);
					String txt = bundle.getString("waterMarkText");
					boolean isOnTop = bundle.getBoolean("waterMarkShow");
					boolean fullPage = bundle.getBoolean("waterMarkFull");
					applyWatermark(color, fontSize, rotateAngle, txt,fullPage,isOnTop);
				}
				break;
			// Does nothing before pages exist. Otherwise it deletes the annotation the codec
			// returns for page 0, index 0, and re-renders page 0.
			case 11042:
				if (pages == null) {
					break;
				}
				PDFAnnotation pdfAnno = codec.getAnnotation(0, 0);
				pdfAnno.delete();
				pages[0].refreshTiles();
				break;
			case 11043:
				if (param2 != null && param2 instanceof Bundle) {
					((Bundle)param2).putBoolean("support_watermark", true);
				}
				break;
			case 11044:
				if (param1 instanceof Bitmap) {
					rotateIcon = (Bitmap)param1;
				}
				break;
			case 11045:
				if (param2 != null && param2 instanceof Bundle) {
					((Bundle)param2).putBoolean("support_insert_image", true);
				}
				break;
			case 11046:
				if (param2 != null && param2 instanceof Bundle) {
					((Bundle)param2).putBoolean("support_stamp", true);
				}
				break;
			case 311:
				((Bundle)param2).putBoolean("findSupport", true);
				break;
			// Accepted and deliberately ignored.
			case 313:
			case 314:
			case 315:
			{
				break;
			}
			// The overlay is cleared and removed before the save task is queued.
			case 317:
			{
				if (param1 instanceof Bundle)
				{
					Bundle params = (Bundle)param1;
					removeAnnotationView();
					SaveDocumentTask task = new SaveDocumentTask(this, params);
					codec.execute(task);
				}
				break;
			}
			// The view jumps only when "jumppage" is present and true and a view exists.
			case 307:
			{
				if (param1 != null && param1 instanceof Bundle)
				{
					Bundle parms = (Bundle)param1;
					if (parms.containsKey("progress"))
					{
						if (!parms.containsKey("jumppage") || !parms.getBoolean("jumppage") || currentView == null)
						{
							break;
						}
						currentView.gotoPage(parms.getInt("progress"));
					}
				}
				break;
			}
			
			// A cached outline is re-marked for the current page and sent as 205. Otherwise it is
			// loaded and the result is reported by loadOutline.
			case 308: {
				if (codec != null && documentReady) {
					if (outlines != null) {
						updateOutlineCurrent();
						listener.callbackAction(205, outlines, null);
					} else {
						loadOutline();
					}
				}
				break;
			}
			
			// A false flag clears the current search.
			case 310:
				if (!((Boolean)param1).booleanValue() && pageView != null)
					pageView.clearSearch();
				break;
			
			case 320:
				if (param2 instanceof Bundle) {
					Bundle result = (Bundle)param2;
					result.putBoolean("modified", codec.hasAnnotationChanges());
				}
				break;
				
			// The keyword is trimmed before searching. An empty keyword clears the search instead.
			case 321:
			{
				String	keyword	= ((Bundle)param1).getString("find_text");
				
				if (!TextUtils.isEmpty(keyword) && pageView != null)
				{
					pageView.searchText(keyword.trim());
				}
				else if (pageView != null)
				{
					pageView.clearSearch();
				}
				break;
			}
			case 322:
			{
				if (pageView != null)
				{
					pageView.prevHit();
				}
				break;
			}
			case 323:
			{
				if (pageView != null)
				{
					pageView.nextHit();
				}
				break;
			}
			// Renders pages to bitmaps from startpage, with missing sizes passed as 0. Only the
			// newest request stays pending.
			case 331:
			{
				if (codec != null && param1 instanceof Bundle) {
					Bundle params = (Bundle)param1;
					int startPage = params.getInt("startpage", 0);
					int w = params.getInt("width", 0);
					int h = params.getInt("height", 0);
					Runnable oldPageTask = this.pageTask;
					if (oldPageTask != null) {
						PdfEngineExecutor.getInstance().removeTask(oldPageTask);
					}
					BitmapRenderTask pageTask = new BitmapRenderTask(this, w, h, startPage);
					this.pageTask = pageTask;
					codec.execute(pageTask);
				}
				break;
			}
			case 332:
			{
				if (param2 != null && param2 instanceof Bundle) {
					((Bundle)param2).putBoolean("can_page2bmp", true);
				}
				break;
			}
			// A negative or reversed range becomes the whole document. For example, startpage 2
			// and endpage 5 give three-entry arrays for pages 2, 3 and 4. The loop also stops at
			// pageCount, so with endPage past the end the trailing entries stay 0.
			case 333:
			{
				if (param2 != null && param2 instanceof Bundle) {
					Bundle bundle = ((Bundle) param1);
					int startPage = bundle.getInt("startpage", -1);
					int endPage = bundle.getInt("endpage", -1);
					
					if (startPage < 0 || endPage < 0 || endPage < startPage) {
						startPage = 0;
						endPage = pageCount;
					}
					int count = endPage - startPage;
					
					int[] widthArr = new int[count];
					int[] heightArr = new int[count];
					for (int i = startPage; i < endPage && i < pageCount; i++) {
						PageRenderer page = pages[i];
						widthArr[i - startPage] = page.getScaledWidth();
						heightArr[i - startPage] = page.getScaledHeight();
					}
					Bundle outbunle = (Bundle) param2;
					outbunle.putInt("startpage", startPage);
					outbunle.putInt("endpage", endPage);
					outbunle.putIntArray("page_width_arr", widthArr);
					outbunle.putIntArray("page_height_arr", heightArr);
				}
				break;
			}
			case 334: {
				if (pageView != null) {
					pageView.refreshImageAnnot();
				}
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Every page gets the same settings. The codec is marked dirty only for an on-top watermark,
	 * while notifyModified is sent either way.
	 */
	private void applyWatermark(int color,int fontSize,int rotateAngle, String text, boolean fullPage,boolean isOnTop) {
		for (PageRenderer page : pages) {
			page.setWatermark(color,fontSize,rotateAngle,text,fullPage,isOnTop);
		}
		currentView.invalidate();
		if (isOnTop) {
			codec.setDirty(true);
		}
		notifyModified();
	}

	/**
	 * True only when the overlay is shown, holds a selected annotation, and that annotation's
	 * reader type equals the one given.
	 */
	private boolean isSameAnnotType(int readerType) {
		return isAnnotationViewShown() && annotationView.getAnno() != null && annotationView.getAnno().isSelected() && readerType == annotationView.getAnno().getReaderType();
	}
	
	/**
	 * Only runs once a document is ready. The orientation follows the current page's shape: wider
	 * than tall asks for landscape, otherwise portrait, and when the orientation already matches,
	 * savedOrientation becomes -2 so exit restores nothing. Width and height are then swapped to
	 * match the display; for example, 1080 by 1920 on a 1920 by 1080 display becomes width 1920
	 * and height 1080.
	 */
	private synchronized void enterPageMode()
	{
		if ( documentReady && codec != null )
		{
			viewMode	= 1;
			
			int	curPageId = currentView.getCurPageID();
			
			savedOrientation	= activity.getRequestedOrientation();
			
			PointF pageSize	= pages[curPageId].getPageSize();
			if ( codec != null )
			{
				if (pageSize.x > pageSize.y && savedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				{
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				else if (pageSize.x <= pageSize.y && savedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				{
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				else
				{
					savedOrientation	= -2;
				}
			}
			
			int scrW = activity.getWindowManager().getDefaultDisplay().getWidth();
			int scrH = activity.getWindowManager().getDefaultDisplay().getHeight();
			int w	= Math.max(viewWidth, viewHeight);
			int h	= Math.min(viewWidth, viewHeight);
			
			if (scrW > scrH)
			{
				viewWidth	= w;
				viewHeight	= h;
			}
			else
			{
				viewHeight	= w;
				viewWidth	= h;
			}
			
			
			refreshView();
			
			this.currentView.setPages(this.pages);
			this.currentView.gotoPage(curPageId);
			notifyAction23();
		}
	}
	
	/**
	 * Restores the saved orientation if there is one and swaps the view size the same way as
	 * enterPageMode.
	 */
	private synchronized void exitPageMode()
	{
		viewMode	= 2;
		
		if (savedOrientation != -2)
		{
			activity.setRequestedOrientation(savedOrientation);
		}
		
		int scrW = activity.getWindowManager().getDefaultDisplay().getWidth();
		int scrH = activity.getWindowManager().getDefaultDisplay().getHeight();
		int w	= Math.max(viewWidth, viewHeight);
		int h	= Math.min(viewWidth, viewHeight);
		
		if (scrW > scrH)
		{
			viewWidth	= w;
			viewHeight	= h;
		}
		else
		{
			viewHeight	= w;
			viewWidth	= h;
		}
		
		// The page is read before refreshView replaces the view, so the scroll view reopens at the
		// page the single-page view showed.
		int	pageId	= this.currentView.getCurPageID();
		
		
		refreshView();
		this.currentView.setPages(this.pages);
		this.currentView.gotoPage(pageId);
	}
	
	/**
	 * Turns the codec's outline items into PDFOutlineData and marks the last entry whose page is
	 * at or before the current page. For example, entries for pages 0, 3 and 7 with page 5 current
	 * mark the page-3 entry. Callback 205 carries a non-empty list, and 206 means no outline or a
	 * failure.
	 */
	private void loadOutline()
	{
		if (codec == null)
		{
			return;
		}
		
		try
		{
			if (forceQuit.get()) {
				return;
			}
			int	curPage = (this.currentView != null ? this.currentView.getCurPageID() : 0);
			
			if (codec.loadOutline())
			{
				ArrayList list	= new ArrayList();
				
				List linkList	= codec.getOutline();
                if (linkList == null) {
                	return;
                }
				
				int	pageId	= 0;
				Iterator itor = linkList.iterator();
				while (itor.hasNext())
				{
					PDFium.OutlineItem link	= (PDFium.OutlineItem)itor.next();
					
					PDFOutlineData item	= new PDFOutlineData(
							link.title, 
							link.page,
							link.level);
					list.add(item);
					if (link.page <= curPage)
					{
						pageId	= list.indexOf(item);
					}
				}
				((PDFOutlineData)list.get(pageId)).setCurrOutline(
					true);
				
				this.outlines	= list;
				if (this.outlines.isEmpty())
				{
					this.listener.callbackAction(
						206, 
						null, 
						null);
				}
				else
				{
					this.listener.callbackAction(
						205, 
						this.outlines, 
						null);
				}
			}
			else
			{
				this.listener.callbackAction(
						206, null, null);
			}
		}
		catch (Throwable e)
		{
			reportException(e);
			e.printStackTrace();
			if (listener != null)
				listener.callbackAction(206, null, null);
		}
	}
	
	/**
	 * All flags are cleared and then the last entry at or before the current page is marked. If
	 * every entry lies after the current page, none is marked.
	 */
	private void updateOutlineCurrent()
	{
		if ( ( outlines != null ) && ( !outlines.isEmpty() )  )
		{
			int	currPageId = (this.currentView != null ? this.currentView.getCurPageID() : 0);
			int anchorOl = -1;
			
			Iterator iter = outlines.iterator();
			while (iter.hasNext())
			{
				PDFOutlineData o = (PDFOutlineData)iter.next();
				o.setCurrOutline(false);
				if (o.getPage() <= currPageId)
				{
					anchorOl = outlines.indexOf(o);
				}
			}
			if ((anchorOl >= 0) && (anchorOl < outlines.size()))
			{
				((PDFOutlineData)outlines.get(anchorOl)).setCurrOutline(true);
			}
		}
	}
	
	/**
	 * Detailed error text goes to the host as callback 210.
	 */
	public final void notifyErrorWithCode( int code, String msg )
	{
		if (listener != null)
		{
			Bundle data = new Bundle();
			data.putInt("errcode", code);
			data.putString("errmsg", msg);
			listener.callbackAction(210, data, null);
		}
	}
	
	/**
	 * Flattens the message and every stack frame into one string of the form
	 * "[i]Class.method(File:line)" and sends it as 30001 through callback 210.
	 */
	public final void reportException(Throwable e)
	{
		StackTraceElement[]	tempTrace = e.getStackTrace();
		Formatter f	= new Formatter();
		f.format("%s", e.getMessage() );
		int	count = tempTrace.length;
		if (tempTrace != null)
		{
			for (int i=0; i<count; i++)
			{
				f.format("[%d]%s.%s(%s:%d)", 
						i,
						tempTrace[i].getClassName(), 
						tempTrace[i].getMethodName(), 
						tempTrace[i].getFileName(), 
						tempTrace[i].getLineNumber() );
			}
		}
		notifyErrorWithCode( 30001, f.toString() );
		f.close();
	}
	
	/**
	 * The first matching case picks the callback: 500 when text can be annotated, 20 with the
	 * selected text, 306 for an input spot, and 505 otherwise. pdfCanAnno is true only while
	 * annotations are enabled and no annotation mode has been touched since the last reload.
	 */
	public final void notifySelection(Rect selectionRect, boolean cantext, String selectedText, boolean inputable)
	{
		if (listener != null)
		{
			Bundle params = new Bundle();
			params.putInt("left", selectionRect.left);
			params.putInt("top", selectionRect.top);
			params.putInt("right", selectionRect.right);
			params.putInt("bottom", selectionRect.bottom);
			params.putBoolean("pdfCanAnno", annotationEnabled && !annotationTouched);
			if (cantext)
			{
				listener.callbackAction(500, params, null);
			} else if (selectedText != null) {
				params.putString("selectContent", selectedText);
				listener.callbackAction(20, params, null);
			} else if (inputable) {
				listener.callbackAction(306, params, null);
			} else {
				listener.callbackAction(505, params, null);
			}
		}
	}

	public final void notifyAction21()
	{
		if (listener != null)
		{
			listener.callbackAction(21, null, null);
		}
	}

	public final void notifyAction22()
	{
		if (listener != null)
		{
			listener.callbackAction(22, null, null);
		}
	}

	public final void notifyAction23()
	{
		if (listener != null)
		{
			listener.callbackAction(23, null, null);
		}
	}
	
	public final int getPageCount()
	{
		return pageCount;
	}

	/**
	 * Callback 101 reports the current hit index and the total hit count.
	 */
	public final void notifyFindResult(int hitPageId, int hitCount)
	{
		if (listener != null)
		{
			Bundle params = new Bundle();
			params.putInt("find_curIdx", hitPageId);
			params.putInt("find_total",  hitCount);
			listener.callbackAction(101, params, null);
		}
	}
	
	/**
	 * Callback 307 is sent even for an empty path, just without the "path" key.
	 */
	public final void notifyPathChanged(String path)
	{
		if (listener != null)
		{
			Bundle params = new Bundle();
			if (!TextUtils.isEmpty(path)) {
				params.putString("path", path);
			}
			listener.callbackAction(307, params, null);
		}
	}
	
	/**
	 * Any trim level clears the whole bitmap cache.
	 */
	@Override
	public void onTrimMemory(int level)
	{
		if (codec != null)
			codec.clearBitmapCache();
	}
	
	@Override
	public void onLowMemory()
	{
		if (codec != null)
			codec.clearBitmapCache();
	}

	/**
	 * Unlike most callbacks, the message bundle is passed as the third argument.
	 */
	public final void notifyErrorMessage(String msg)
	{
		if (listener != null)
		{
			Bundle params = new Bundle();
			params.putString("errmsg", msg);
			listener.callbackAction(226, null, params);
		}
	}
	
	public final void notifyCallback315(Bundle params)
	{
		if (listener != null)
		{
			listener.callbackAction(315, params, null);
		}
	}
	
	public final void notifyCallback501()
	{
		if (listener != null)
		{
			listener.callbackAction(501, null, null);
		}
	}

	public final void notifyCallback502()
	{
		if (listener != null)
		{
			listener.callbackAction(502, null, null);
		}
	}
	
	public final void notifyCallback504(String selectText)
	{
		if (listener != null)
		{
			listener.callbackAction(504, selectText, null);
		}
	}
	
	/**
	 * Only the vertical offset is applied, to the scroll view.
	 */
	public final void translate(int offsetX, int offsetY)
	{
		pageView.scrollBy(0, offsetY);
	}
	
	/**
	 * The result bundle is posted to the main thread through the codec, and nothing is posted
	 * without a listener.
	 */
	public final void notifyExportResult(String dest, int errCode, boolean fromAnnot) {
		if (listener != null) {
			Bundle data = new Bundle();
			data.putInt("errCode", errCode);
			data.putString("dest", dest);
			data.putBoolean("finish", true);
			codec.postToMain(new CallbackRunnable(this, data));
		}
	}

	// Re-lays out every page after a reload; returns false when nothing needed refreshing
	static boolean refreshPages(PDFReader reader) {
		// Only a dirty codec with a scroll view does anything. Each page's watermark is cleared,
		// visible pages re-render their tiles and the rest reset theirs, then the dirty flag is
		// cleared.
		if (reader.codec.getDirty() && reader.pageView != null) {
			for (int i = 0; i < reader.pages.length; i++) {
				PageRenderer page = reader.pages[i];
				page.clearWatermark();
				if (reader.pageView.isPageVisible(page, i == 0)) {
					page.refreshTiles();
				} else {
					page.resetTiles(false);
				}
			}
			reader.codec.setDirty(false);
			return true;
		}
		return false;
	}

	/**
	 * Hands an annotation result from the codec thread to the main thread.
	 */
	static void postAnnotationResult(PDFReader reader, int pageIndex, PDFAnnotation annotation) {
		reader.codec.postToMain(new AnnotationResultTask(reader, pageIndex, annotation));
	}

	/**
	 * Queues a main-thread reload of one page.
	 */
	static void postPageRefresh(PDFReader reader, int pageIndex) {
		reader.codec.postToMain(new PageReloadTask(reader, pageIndex));
	}

	// Builds the page list once the document has been opened by the codec
	static void onDocumentOpened(PDFReader reader) {
		// Order matters to the host. Callback 303 with the page total comes first, then renderers
		// are built and sized page by page. Next come outline availability (204), a success report
		// through notifyErrorCode with code 0, and callback 103, and only then does the view
		// receive the pages.
		try {
			reader.pageCount = reader.codec.pageCount;
			if (reader.pageCount > 0) {
				if (reader.listener != null) {
					Bundle params = new Bundle();
					params.putInt("totalpage", reader.pageCount);
					params.putBoolean("finish", true);
					reader.listener.callbackAction(303, null, params);
				}
				reader.pages = new PageRenderer[reader.pageCount];
				for (int i = 0; i < reader.pageCount; i++) {
					// A close during the build returns at once, leaving later slots null and never
					// handing the pages to the view.
					if (reader.forceQuit.get()) {
						return;
					}
					PageRenderer page = new PageRenderer(reader.codec);
					page.loadPageSize(i);
					reader.pages[i] = page;
				}
				if (reader.listener != null) {
					boolean hasOutline = reader.codec.loadOutline();
					IReaderCallbackListener listener = reader.listener;
					if (listener != null) {
						Bundle params = new Bundle();
						params.putBoolean("bflag", hasOutline);
						listener.callbackAction(204, params, null);
					}
					reader.notifyErrorCode(0, null);
					reader.listener.callbackAction(103, Boolean.TRUE, Boolean.TRUE);
				}
				if (reader.currentView != null) {
					reader.currentView.setPages(reader.pages);
				}
			} else {
				// Zero pages is reported as 30004. Exceptions in this method are reported to the
				// host as an open error on the opened path.
				reader.notifyErrorCode(30004, "codec response zero page count.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			reader.reportOpenError(e, reader.bookPath);
		}
	}

	/**
	 * Reports whether the password was accepted. Exceptions thrown by the listener are caught and
	 * printed, not passed on.
	 */
	static void notifyPasswordResult(PDFReader reader, boolean valid) {
		if (reader.listener != null) {
			Bundle params = new Bundle();
			params.putBoolean("validpass", valid);
			try {
				reader.listener.callbackAction(220, params, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the host through 312 whether it handles encrypted files, reading the answer back from
	 * the result bundle. If it does, -100 is reported. If not, 300016 is first sent with text
	 * through 210 and then reported as the error code.
	 */
	static void notifyEncrypted(PDFReader reader) {
		try {
			Bundle result = new Bundle();
			if (reader.listener != null) {
				reader.listener.callbackAction(312, null, result);
			}
			boolean encryptSupported = result.getBoolean("encrypt_support", false);
			int errCode = 300016;
			if (encryptSupported) {
				errCode = -100;
			} else {
				reader.notifyErrorWithCode(300016, "File is encrypted");
			}
			reader.notifyErrorCode(errCode, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts each visible watermark's ARGB colour into 0 to 1 floats in red, green, blue, alpha
	 * order; for example, 0x80FF0000 becomes 1, 0, 0 and about 0.502. Tiled styles send tiledText
	 * instead of text.
	 */
	static void applyWatermarks(PDFReader reader) {
		for (int i = 0; i < reader.pages.length; i++) {
			AnnotStyle style = reader.pages[i].getWatermark();
			if (style != null && style.visible) {
				float[] rgba = {Color.red(style.color) / 255.0F, Color.green(style.color) / 255.0F,
						Color.blue(style.color) / 255.0F, Color.alpha(style.color) / 255.0F};
				reader.codec.addWatermark(i, style.tiled ? style.tiledText : style.text, style.textSize, rgba,
						style.bounds, style.lineOffset, style.angle);
			}
		}
	}

	/**
	 * These interface methods have no behaviour in this reader, and getVersion returns null.
	 */
	@Override
	public void addPlugin(DexClassLoader pluginClassLoader, String libsPath) {
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}
	
	public void setMainView(final android.view.View view){
	}

	@Override
	public void setNightMode (boolean enterNightMode) {
	}
}
