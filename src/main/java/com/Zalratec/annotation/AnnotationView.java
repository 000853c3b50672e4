/*
 * Draws and edits PDF annotations and a selected image overlay on top of the reader, turning
 * touches into create, move, resize, rotate and delete actions. onTouchEvent first gives each
 * event to the scale, multi-finger and tap detectors. A single tap goes to handleTap, while the
 * down, move and up switch drives beginMove or beginResize, their updates and ends, or starts a
 * new annotation in pen mode. currentAnno and selectedImageAnno hold the selection, which this
 * package's runnables also read, and changes are saved through PDFReader. The detectors, reader
 * and axis converter must be set before touches arrive, since parts of this path use them without
 * null checks.
 */
package com.Zalratec.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.Zalratec.MultiFingerSlipDetector;
import com.Zalratec.PDFReader;
import com.Zalratec.PDFScrollView;
import com.Zalratec.PdfDocumentManager;
import com.Zalratec.annotation2.AnnotationEditText;
import com.Zalratec.annotation2.TextAnnotationEditor;
import com.Zalratec.d.SelectionOverlay;
import com.Zalratec.d.SelectionState;
import com.tencent.pdfium.PDFAnnotation;

public final class AnnotationView extends FrameLayout {
    /*package*/ AnnotationEditText editorView;
    /**
     * Tool type passed to AnnotationTool.createTool for new annotations; while it is -1, addAnnoAt
     * creates nothing.
     */
    private int annoMode = -1;
    /*package*/ BaseAnnotation currentAnno = null;
    /*package*/ SelectionOverlay selectedImageAnno;
    /**
     * Icons are handed to each annotation or overlay when it is created, so an icon set here shows
     * only on later selections.
     */
    private Bitmap delIcon = null;
    private Bitmap scaleIcon = null;
    private Bitmap rotateIcon = null;
    /**
     * Set by a second pointer and cleared by the next ACTION_DOWN. While set, moves and the final
     * up neither resize nor move.
     */
    private boolean multiTouch = false;
    /*package*/ boolean showingHandles = false;
    /**
     * Bound to the main looper so the handle-hiding message queued in onDraw is handled on the UI
     * thread.
     */
    private Handler redrawHandler = new RedrawHandler(this, Looper.getMainLooper());
    private GestureDetector gestureDetector;
    
    /**
     * Runs style changes through execute and posts editor show, hide and text-style work to the
     * main thread.
     */
    final PdfDocumentManager uiExecutor;
    PDFReader pdfReader;
    /**
     * Converts between page and view coordinates and supplies page positions, bar heights and view
     * size.
     */
    private PDFScrollView axisConverter;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector.OnGestureListener gestureListener;
    private MultiFingerSlipDetector multiFingerSlipDetector;

    public AnnotationView(Context context, PdfDocumentManager executor) {
        super(context);
        this.uiExecutor = executor;
        gestureListener = new TapGestureListener(this);
        gestureDetector = new GestureDetector(context, gestureListener);
        setBackgroundColor(Color.TRANSPARENT);

        // The editor child is created once here and stays GONE until showEditor makes it visible.
        editorView = new AnnotationEditText(context, this);
        this.addView(editorView);

        editorView.setVisibility(GONE);
    }

    public final void setScaleGestureDetector(ScaleGestureDetector scaleGestureDetector) {
        scaleDetector = scaleGestureDetector;
    }

    /**
     * Called by TapGestureListener for a completed single tap. The image overlay is checked first:
     * its delete icon removes the object and drops the overlay, and its rotate icon rotates and
     * commits it. Then the current annotation: a tap on its body or scale handle keeps it and, for
     * free text, passes the point to editorView.selectAt, while its delete handle deletes and
     * deselects. Any other tap asks the reader to select an annotation at the point, and
     * EmptyAreaTapCallback handles a miss. Always returns true, so the detector consumes the tap.
     */
    public final boolean handleTap(float x, float y) {
        if (selectedImageAnno != null) {
            boolean processed = false;
            boolean delTapped = selectedImageAnno.hitDelIcon(x, y);
            if (delTapped) {
                processed = true;
                if (pdfReader != null) {
                    pdfReader.deleteObject(selectedImageAnno.getInfo());
                }
            }
            if (processed) {
                invalidate();
                selectedImageAnno = null;
            } else {
                processed = selectedImageAnno.hitRotateIcon(x, y);
                if (processed) {
                    selectedImageAnno.rotate();
                    invalidate();
                    if (pdfReader != null) {
                        pdfReader.commitObject(selectedImageAnno.getInfo());
                    }
                }
            }
            if (processed) {
                return true;
            }
        }
        if (currentAnno != null) {
            boolean processed = false;
            if (currentAnno.hitScale(x, y) || currentAnno.containsPoint(x, y)) {
                processed = true;
                if (currentAnno instanceof TextAnnotationEditor) {
                    editorView.selectAt(x, y);
                }
            } else {
                boolean delTapped = currentAnno.hitDelete(x, y);
                // A tool not yet backed by a PDFAnnotation is only deselected, with nothing
                // deleted in the reader.
                if (delTapped && currentAnno.getAnnotation() != null && pdfReader != null) {
                    pdfReader.deleteAnnotation(currentAnno, currentAnno.getAnnotation());
                }
                if (delTapped) {
                    invalidate();
                    deselectAll();
                    processed = true;
                }
            }
            if (processed) {
                return true;
            }
        }
        if (pdfReader != null) {
            pdfReader.selectAnnotationAt(x, y, new EmptyAreaTapCallback(this, x, y));
        }
        return true;
    }

    /**
     * A pure query: true when the point lies on the current annotation or on the selected image.
     */
    public final boolean hitTest(float x, float y) {
        return (currentAnno != null && currentAnno.containsPoint(x, y))
                || (selectedImageAnno != null && selectedImageAnno.containsPoint(x, y));
    }

    public final void setAnnoMode(int mode) {
        this.annoMode = mode;
    }
    
    public final void setPDFReader(PDFReader reader) {
        this.pdfReader = reader;
    }

    public final void setAxisConverter(PDFScrollView converter) {
        this.axisConverter = converter;
    }

    public final void setDelIcon(Bitmap bitmap) {
        this.delIcon = bitmap;
    }

    public final void setScaleIcon(Bitmap bitmap) {
        this.scaleIcon = bitmap;
    }

    public final void setRotateIcon(Bitmap bitmap) {
        this.rotateIcon = bitmap;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {

        // Every event reaches the scale detector, whatever happens afterwards, so pinch tracking
        // sees the whole stream.
        scaleDetector.onTouchEvent(event);
        
        // A multi-finger slip consumes the event and clears the selection before any annotation
        // handling.
        boolean handled = multiFingerSlipDetector.onTouchEvent(event);
        if (handled) {
            deselectAll();
            return true;
        }
        
        // onDown returns false, so downs fall through to the switch; a completed single tap
        // returns handleTap's true here, so the switch never sees that tap's up event.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        boolean processed = false;
        float x = event.getX();
        float y = event.getY();
        // getActionMasked strips the pointer index, so ACTION_POINTER_DOWN matches whichever
        // finger lands second.
        int action = event.getActionMasked();
        switch (action) {
            // ACTION_DOWN decides what the following moves do. For the image overlay, resizing=true
            // leads to updateResize/endResize and resizing=false leads to updateMove/endMove.
            case MotionEvent.ACTION_DOWN:
                multiTouch = false;
                if (selectedImageAnno != null) {
                    if (selectedImageAnno.hitScaleIcon(x, y)) {
                        processed = true;
                        selectedImageAnno.setResizing(true);
                        selectedImageAnno.beginResize(x, y);
                    } else if (selectedImageAnno.hitDelIcon(x, y) || selectedImageAnno.hitRotateIcon(x, y)) {
                        processed = true;
                    } else if (selectedImageAnno.containsPoint(x, y)) {
                        processed = true;
                        selectedImageAnno.setResizing(false);
                        selectedImageAnno.beginMove(x, y);
                    } else {
                        // A down outside the overlay drops it. In pen mode the same down starts a
                        // new annotation; otherwise the annotation selection is cleared as well.
                        selectedImageAnno = null;
                        if (!pdfReader.isPenAnnotMode()) {
                            deselectAll();
                        } else {
                            processed = true;
                            addAnnoAt(x, y);
                        }
                    }
                } else if (currentAnno != null && currentAnno.isSelected()) {
                    if (currentAnno.hitScale(x, y)) {
                        processed = true;
                        // The resizing flag picks the handling the same way: true leads to
                        // updateResize/endResize, false leads to updateMove/endMove.
                        currentAnno.setResizing(true);
                        currentAnno.beginResize(x, y);
                    } else if (currentAnno.hitDelete(x, y)) {
                        processed = true;
                    } else if (currentAnno.containsPoint(x, y)) {
                        processed = true;
                        currentAnno.setResizing(false);
                        currentAnno.beginMove(x, y);
                    } else {
                        if (!pdfReader.isPenAnnotMode()) {
                            deselectAll();
                        } else {
                            processed = true;
                            addAnnoAt(x, y);
                        }
                    }
                } else {
                    if (!pdfReader.isPenAnnotMode()) {
                        deselectAll();
                    } else {
                        processed = true;
                        addAnnoAt(x, y);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                processed = true;
                if (selectedImageAnno != null) {
                    if (!multiTouch) {
                        if (selectedImageAnno.isResizing()) {
                            selectedImageAnno.updateResize(x, y);
                        } else {
                            selectedImageAnno.updateMove(x, y);
                        }
                    } else {
                        // A second finger during an image drag drops the overlay selection instead
                        // of moving it.
                        selectedImageAnno = null;
                    }
                } else if (currentAnno != null) {
                    if (!multiTouch) {
                        if (currentAnno.isSelected()) {
                            if (currentAnno.isResizing()) {
                                currentAnno.updateResize(x, y);
                            } else {
                                // Scroll the page when the annotation reaches the top or bottom bar
                                int stretch = (int) currentAnno.getBounds().top - axisConverter.getTopBarHeight() - axisConverter.getPageHeight(currentAnno.getPageNumber());
                                // stretch goes negative when the top rises above the top bar plus
                                // the page height value, and shrink goes positive when the bottom
                                // passes the view height less the bottom bar and that value. With
                                // top 100, bar 80 and page height 50, stretch is -30, so the
                                // reader is translated by -30 and shiftUp gets the same -30.
                                int shrink = (int) currentAnno.getBounds().bottom - (getHeight() - axisConverter.getBottomBarHeight() - axisConverter.getPageHeight(currentAnno.getPageNumber()));
                                if (stretch < 0) {
                                    pdfReader.translate(0, stretch);
                                    currentAnno.shiftUp(stretch);
                                    // Page top and bottom are read again after translate so the
                                    // drag limits and the editor's lower limit match the scrolled
                                    // page.
                                    currentAnno.setBorderLimits(axisConverter.getPageTop(currentAnno.getPageNumber()), axisConverter.getPageBottom(currentAnno.getPageNumber()));
                                    if (editorView != null) {
                                        editorView.setLimitY((int) axisConverter.getPageBottom(currentAnno.getPageNumber()));
                                    }
                                }
                                if (shrink > 0) {
                                    pdfReader.translate(0, shrink);
                                    currentAnno.shiftUp(shrink);
                                    currentAnno.setBorderLimits(axisConverter.getPageTop(currentAnno.getPageNumber()), axisConverter.getPageBottom(currentAnno.getPageNumber()));
                                    if (editorView != null) {
                                        editorView.setLimitY((int) axisConverter.getPageBottom(currentAnno.getPageNumber()));
                                    }
                                }
                                // After moving, the annotation's own offsets are checked again.
                                // Only one direction is scrolled per move because of the else-if.
                                currentAnno.updateMove(x, y);
                                // These offsets are measured on the bounds after updateMove; the
                                // reader scrolls by the overshoot, but unlike the check above the
                                // annotation is not shifted.
                                int top = currentAnno.getTopOffset(axisConverter.getTopBarHeight() + axisConverter.getPageHeight(currentAnno.getPageNumber()));
                                int bottom = currentAnno.getBottomOffset(getHeight() - axisConverter.getBottomBarHeight() - axisConverter.getPageHeight(currentAnno.getPageNumber()));
                                if (top < 0) {
                                    pdfReader.translate(0, top);
                                    currentAnno.setBorderLimits(axisConverter.getPageTop(currentAnno.getPageNumber()), axisConverter.getPageBottom(currentAnno.getPageNumber()));
                                    if (editorView != null) {
                                        editorView.setLimitY((int)axisConverter.getPageBottom(currentAnno.getPageNumber()));
                                    }
                                } else if (bottom > 0) {
                                    pdfReader.translate(0, bottom);
                                    currentAnno.setBorderLimits(axisConverter.getPageTop(currentAnno.getPageNumber()), axisConverter.getPageBottom(currentAnno.getPageNumber()));
                                    if (editorView != null) {
                                        editorView.setLimitY((int)axisConverter.getPageBottom(currentAnno.getPageNumber()));
                                    }
                                }
                            }
                            
                            // Keeps the editor child's bounds matched to a free-text annotation
                            // while it is moved or resized.
                            if (currentAnno.getSubtype() == PDFAnnotation.TYPE_FREETEXT) {
                                editorView.updateBounds(currentAnno.getBounds());
                            }
                        } else {
                            // An unselected annotation is still being drawn after addAnnoAt and
                            // takes each point through onTouchMove.
                            currentAnno.onTouchMove(x, y);
                        }
                    } else if (currentAnno.isSelected()) {
                        addAnnoAt(x, y);
                    }
                }
                break;

            // Edits to a selected annotation are saved on release, except free text, which is
            // saved in dismissEditor. A newly drawn annotation is finished and placed. Ink
            // is placed unselected, all others stay selected.
            case MotionEvent.ACTION_UP:
                processed = true;
                if (!multiTouch) {
                    if (selectedImageAnno != null) {
                        if (selectedImageAnno.isResizing()) {
                            selectedImageAnno.endResize();
                        } else {
                            selectedImageAnno.endMove();
                        }
                        if (pdfReader != null) {
                            // The overlay's rect is saved on every single-finger release, whether
                            // it was moved or resized.
                            pdfReader.updateObjectRect(selectedImageAnno.getInfo());
                        }
                    } else if (currentAnno != null) {
                        if (currentAnno.isSelected()) {
                            if (currentAnno.isResizing()) {
                                currentAnno.endResize(x, y);
                            } else {
                                currentAnno.endMove(x, y);
                            }
                            if (currentAnno.getSubtype() == PDFAnnotation.TYPE_FREETEXT) {
                                editorView.updateBounds(currentAnno.getBounds());
                            }
                            if (pdfReader != null && currentAnno.getSubtype() != PDFAnnotation.TYPE_FREETEXT) {
                                pdfReader.updateAnnotation(currentAnno);
                            }
                        } else {
                            // onTouchUp finishes the shape drawn since addAnnoAt, and the selected
                            // flag is set before placeAnnotation hands it to the reader.
                            currentAnno.onTouchUp(x, y);
                            if (currentAnno.getSubtype() == PDFAnnotation.TYPE_INK) {
                                currentAnno.setSelected(false);
                            } else {
                                currentAnno.setSelected(true);
                            }
                            if (pdfReader != null) {
                                pdfReader.placeAnnotation(currentAnno);
                            }
                        }
                    }
                }
                break;
                
            case MotionEvent.ACTION_POINTER_DOWN:
                processed = true;
                // ACTION_POINTER_UP falls to the default case and leaves this flag set for the
                // rest of the gesture.
                multiTouch = true;
                break;

            // Other actions, such as pointer up and cancel, are claimed without changing anything.
            default:
                processed = true;
                break;
        }
        // Redraws after every event that reaches the switch, so the drawn shape follows each move.
        invalidate();
        return processed;
    }
    
    /**
     * Starts an annotation of annoMode at a pen-mode touch, bound to the page under y and limited
     * to that page's top and bottom, then gives it the down point. newAnnoOfType saves any open
     * free text first; a null tool leaves currentAnno null.
     */
    private void addAnnoAt(float x, float y) {
        if (annoMode != -1) {
            currentAnno = newAnnoOfType(annoMode);
            if (currentAnno == null) {
                return;
            }
            int pageIndex = axisConverter.getPageAtY(y);
            currentAnno.setPageNumber(pageIndex);
            currentAnno.setBorderLimits(axisConverter.getPageTop(pageIndex), axisConverter.getPageBottom(pageIndex));
            currentAnno.onTouchDown(x, y);
        }
    }


    @Override
    protected final void onDraw(Canvas canvas) {
        // The image overlay wins; the current annotation is drawn only when no image is selected.
        if (selectedImageAnno != null) {
            if (!showingHandles) {
                selectedImageAnno.draw(canvas, false);
            } else {
                selectedImageAnno.draw(canvas, true);
                // Hide the handles again after two seconds
                if (!redrawHandler.hasMessages(1)) {
                    Message message = new Message();
                    message.what = 1;
                    redrawHandler.sendMessageDelayed(message, 2000L);
                }
            }
        } else if (currentAnno != null) {
            currentAnno.draw(canvas);
        }
    }

    public final void clear() {
        deselectAll();
        selectedImageAnno = null;
    }
    
    /**
     * Acts only on a free-text annotation while the editor is visible. The drawn text is shown
     * again and saved before the editor is hidden on the main thread. This reverses the hiding in
     * showAnnotation and addTextEditor.
     */
    private void dismissEditor() {
        if (currentAnno != null && currentAnno.getSubtype() == PDFAnnotation.TYPE_FREETEXT && editorView.getVisibility() == VISIBLE) {
            ((TextAnnotationEditor) currentAnno).setVisibility(true);
            pdfReader.updateAnnotation(currentAnno);
            uiExecutor.postToMain(new HideEditorRunnable(this));
        }
    }

    /*package*/ final void deselectAll() {
        // dismissEditor reads currentAnno, so it must run before the field is nulled; the reader
        // is notified even when nothing was selected.
        dismissEditor();
        pdfReader.notifyAnnotationCleared();
        currentAnno = null;
    }

    /**
     * dismissEditor runs while currentAnno still refers to the previous annotation, so open free
     * text is saved before callers overwrite the field. A null from createTool is returned as is,
     * and all four callers check for it. Only resizable tools get the scale icon.
     */
    private BaseAnnotation newAnnoOfType(int annoType) {
        dismissEditor();
        BaseAnnotation anno = AnnotationTool.createTool(annoType);
        if (anno != null) {
            anno.setAxisConverter(axisConverter);
            anno.setDelIcon(delIcon);
            if (anno.isResizable()) {
                anno.setScaleIcon(scaleIcon);
            }
        }
        return anno;
    }

    public final void showAnnotation(int pageNumber, PDFAnnotation annotation) {
        // Maps the reader type to a tool type code; an unlisted type, or a highlight that is
        // neither word nor rect, keeps -1. For example, TYPE_HIGHLIGHT with highlight type word
        // becomes 3.
        int type = -1;
        int readerType = annotation.getReaderType();
        if (readerType == PDFAnnotation.TYPE_SQUARE) {
            type = 0;
        } else if (readerType == PDFAnnotation.TYPE_CIRCLE) {
            type = 1;
        } else if (readerType == PDFAnnotation.TYPE_HIGHLIGHT) {
            String highlightType = annotation.getHighLightType();
            if (TextUtils.equals(highlightType, "word")) {
                type = 3;
            } else if (TextUtils.equals(highlightType, "rect")) {
                type = 2;
            }
        } else if (readerType == PDFAnnotation.TYPE_INK) {
            type = 4;
        } else if (readerType == PDFAnnotation.TYPE_ARROW) {
            type = 9;
        } else if (readerType == PDFAnnotation.TYPE_FREETEXT) {
            type = 6;
        } else if (readerType == PDFAnnotation.TYPE_UNDERLINE) {
            type = 7;
        } else if (readerType == PDFAnnotation.TYPE_STRIKEOUT) {
            type = 8;
        } else if (readerType == PDFAnnotation.TYPE_STAMP) {
            type = 11;
        }
        BaseAnnotation anno = newAnnoOfType(type);
        if (anno == null) {
            return;
        }
        anno.setPageNumber(pageNumber);
        anno.setBorderLimits(axisConverter.getPageTop(pageNumber), axisConverter.getPageBottom(pageNumber));
        RectF bounds = annotation.getRect();
        // Both corners of the stored rect are converted for this page, and the result becomes the
        // tool's bounds.
        PointF start = anno.convert(pageNumber, bounds.left, bounds.top);
        PointF end = anno.convert(pageNumber, bounds.right, bounds.bottom);
        anno.setBounds(new RectF(start.x, start.y, end.x, end.y));
        anno.setSelected(true);
        anno.setAnnotation(annotation);
        anno.loadFrom(annotation);
        currentAnno = anno;
        postInvalidate();
        // For free text the drawn copy is hidden and saved so only the editor shows the text, the
        // editor is opened on the main thread, and the reader gets its font size and color.
        if (currentAnno.getSubtype() == PDFAnnotation.TYPE_FREETEXT) {
            if (currentAnno instanceof TextAnnotationEditor) {
                ((TextAnnotationEditor) currentAnno).setVisibility(false);
                pdfReader.updateAnnotation(currentAnno);
            }
            uiExecutor.postToMain(new ShowEditorRunnable(this));
            pdfReader.setAnnotationFont(getEditSize(), getEditColor());
        }
        pdfReader.applyAnnotationStyle(currentAnno);
    }

    /**
     * Replaces any overlay with a new one and converts the selection's page bounds to a view rect;
     * highlight decides whether the handles show now, which also starts the two-second timer in
     * onDraw.
     */
    public final void selectImage(SelectionState selection, boolean highlight) {
        int pageIndex = selection.pageIndex;
        selectedImageAnno = new SelectionOverlay();
        selectedImageAnno.setInfo(selection);
        selectedImageAnno.setAxisConverter(axisConverter);
        selectedImageAnno.setLimits(axisConverter.getPageTop(pageIndex), axisConverter.getPageBottom(pageIndex));
        selectedImageAnno.setDelIcon(delIcon);
        selectedImageAnno.setScaleIcon(scaleIcon);
        selectedImageAnno.setRotateIcon(rotateIcon);
        RectF bounds = selection.bounds;
        PointF start = axisConverter.pagePointToView(pageIndex, bounds.left, bounds.top);
        PointF end = axisConverter.pagePointToView(pageIndex, bounds.right, bounds.bottom);
        selectedImageAnno.setRect(new RectF(start.x, start.y, end.x, end.y));
        showingHandles = highlight;
        invalidate();
    }

    /**
     * Sizes the image from baseScale, keeping its aspect ratio, centers it on the view and writes
     * page-space bounds for the page under the center back into info. Example: view 1080 wide,
     * baseScale 0.5, image 400 by 200 and a page ratio above 0.5 give width 540 and height
     * 540*200/400 = 270, so the rect reaches 270 left and right and 135 up and down from the
     * center.
     */
    public final void fitImageToScreen(SelectionState info) {
        // A zero side returns early, because the integer divisions below would throw
        // ArithmeticException; so does the -1 of an image that failed to decode.
        if (info.origHeight <= 0 || info.origWidth <= 0) {
            return;
        }
        PointF center = new PointF(axisConverter.getViewWidth() / 2, axisConverter.getViewHeight() / 2);
        int pageIndex = axisConverter.getPageAtY(center.y);
        int width;
        int height;
        float ratio = axisConverter.getPageRatio(pageIndex);
        float imageRatio = (float)info.origHeight / info.origWidth;
        // When the page ratio exceeds the image's height-to-width ratio, width is fixed first from
        // the view width; otherwise height is fixed first from the page width.
        if (ratio > imageRatio) {
            width = (int)(axisConverter.getViewWidth() * info.baseScale);
            height = width * info.origHeight / info.origWidth;
        } else {
            height = (int)(axisConverter.getPageWidth(pageIndex) * info.baseScale);
            width = height * info.origWidth / info.origHeight;
        }
        // width / 2 is integer division, so an odd size such as 271 gives 135 on each side.
        float offsetX = width / 2;
        float offsetY = height / 2;
        RectF screenBounds = new RectF(center.x - offsetX, center.y - offsetY, center.x + offsetX, center.y + offsetY);
        PointF start = axisConverter.viewPointToPage(screenBounds.left, screenBounds.top, pageIndex);
        PointF end = axisConverter.viewPointToPage(screenBounds.right, screenBounds.bottom, pageIndex);
        info.bounds = new RectF(start.x, start.y, end.x, end.y);
        info.pageIndex = pageIndex;
    }

    /**
     * Requires a TextAnnotationEditor as currentAnno for the cast; the font size is truncated to
     * int.
     */
    public final int getEditSize() {
        TextAnnotationEditor editor = (TextAnnotationEditor)currentAnno;
        return (int)editor.getFontSize();
    }

    public final String getEditColor() {
        TextAnnotationEditor editor = (TextAnnotationEditor)currentAnno;
        return editor.getFontColorHex();
    }

    public final void flushEdits() {
        pdfReader.notifyCallback502();
    }

    /**
     * Keeps the editor near two fifths of the view height: when simulateTapY lies more than 10 px
     * past that line, the editor's top margin shrinks by the difference and the reader is
     * translated by the same amount. Example: view height 2000 gives (2000<<1)/5 = 800, so a tap
     * at 950 moves both by 150. Limits are refreshed even when nothing scrolled.
     */
    public final void scrollEditor(float simulateTapY) {
        float dragY = (axisConverter.getViewHeight() << 1) / 5;
        float diff = simulateTapY - dragY;
        if (diff > 10) {
            int offset = (int) diff;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) editorView.getLayoutParams();
            layoutParams.topMargin -= offset;
            editorView.requestLayout();
            pdfReader.translate(0, offset);
        }
        if (currentAnno != null) {
            currentAnno.setBorderLimits(axisConverter.getPageTop(currentAnno.getPageNumber()), axisConverter.getPageBottom(currentAnno.getPageNumber()));
            editorView.setLimitY((int) axisConverter.getPageBottom(currentAnno.getPageNumber()));
        }
    }

    public final void resumeReader() {
        pdfReader.notifyCallback501();
    }

    public final void showText(String text) {
        pdfReader.notifyCallback504(text);
    }

    public final BaseAnnotation getAnno() {
        return currentAnno;
    }

    /**
     * StrokeWidthRunnable updates and saves the current annotation, then records the width for its
     * reader type on the main thread; it does nothing when no annotation is current.
     */
    public final void setAnnoStrokeWidth(float value) {
        uiExecutor.execute(new StrokeWidthRunnable(this, value));
    }

    /**
     * Same flow as setAnnoStrokeWidth, with ColorRunnable and the color.
     */
    public final void setAnnoColor(int value) {
        uiExecutor.execute(new ColorRunnable(this, value));
    }
    
    public final void setMultiFingerSlipGestureDetector(MultiFingerSlipDetector detector) {
        multiFingerSlipDetector = detector;
    }
    
    /**
     * For a selected annotation this deselects it. For an image it rebuilds the overlay rect from
     * the stored page bounds, so the rect matches the current page position, and turns the handles
     * on.
     */
    public final void showSelectedHandles() {
        if (currentAnno != null && currentAnno.isSelected()) {
            deselectAll();
        } else if (selectedImageAnno != null) {
            SelectionState info = selectedImageAnno.getInfo();
            if (info != null) {
                int pageIndex = info.pageIndex;
                RectF bounds = info.bounds;
                PointF start = axisConverter.pagePointToView(pageIndex, bounds.left, bounds.top);
                PointF end = axisConverter.pagePointToView(pageIndex, bounds.right, bounds.bottom);
                selectedImageAnno.setRect(new RectF(start.x, start.y, end.x, end.y));
                showingHandles = true;
            }
        }
        invalidate();
    }

    public final float convertLength(int pageIndex, float scaleInterval) {
        return axisConverter.scalePageSize(pageIndex, scaleInterval);
    }

    /**
     * Places a stamp of the current annoMode centered on the view, sized to a quarter of the view
     * width or of the page width with the stamp's aspect ratio kept. An empty name returns before
     * anything changes, and annoMode must produce a StampTool for the cast. Example: view 1080
     * wide, stamp 200 by 100, page ratio above 0.5 give width 270 and height 270*100/200 = 135.
     */
    public final void addStamp(String stampName, int stampWidth, int stampHeight) {
        if (TextUtils.isEmpty(stampName)) {
            return;
        }
        PointF center = new PointF(axisConverter.getViewWidth() / 2, axisConverter.getViewHeight() / 2);
        currentAnno = newAnnoOfType(annoMode);
        if (currentAnno == null) {
            return;
        }
        int pageIndex = axisConverter.getPageAtY(center.y);
        currentAnno.setPageNumber(pageIndex);
        currentAnno.setBorderLimits(axisConverter.getPageTop(pageIndex), axisConverter.getPageBottom(pageIndex));
        StampTool stamp = (StampTool)currentAnno;
        stamp.stampName = stampName;
        stamp.stampHeight = stampHeight;
        stamp.stampWidth = stampWidth;
        int width;
        int height;
        float ratio = 0.25f;
        if (axisConverter.getPageRatio(pageIndex) > (float)stampHeight / stampWidth) {
            width = (int)(axisConverter.getViewWidth() * ratio);
            height = width * stampHeight / stampWidth;
        } else {
            height = (int)(axisConverter.getPageWidth(pageIndex) * ratio);
            width = height * stampWidth / stampHeight;
        }
        float offsetX = width / 2;
        float offsetY = height / 2;
        RectF bounds = new RectF(center.x - offsetX, center.y - offsetY, center.x + offsetX, center.y + offsetY);
        currentAnno.setBounds(bounds);
        currentAnno.setSelected(true);
        pdfReader.placeAnnotation(currentAnno);
        requestLayout();
    }

    /**
     * Creates a one-line free-text box half the view width wide, centered horizontally and ending
     * at two fifths of the view height. Its height is the editor's single line height scaled for
     * the page under that point. The box is placed with its drawn text hidden, and the editor is
     * opened over it.
     */
    public final void addTextEditor() {
        PointF center = new PointF(axisConverter.getViewWidth() / 2, (axisConverter.getViewHeight() << 1) / 5);
        currentAnno = newAnnoOfType(annoMode);
        if (currentAnno == null) {
            return;
        }
        float height = axisConverter.scalePageSize(axisConverter.getPageAtY(center.y), editorView.getSingleLineHeight());
        float top = center.y - height;
        float bottom = center.y;
        int pageIndex = axisConverter.getPageAtY(top);
        int btmIndex = axisConverter.getPageAtY(bottom);
        // Keep the editor on one page: move it up to end at the page bottom
        if (pageIndex != btmIndex) {
            float pageBottom = axisConverter.getPageBottom(pageIndex);
            // Example: a top of 780 on a page ending at 790 and a bottom of 800 on the next page
            // give a height of 20, so the box becomes 770 to 790.
            top = pageBottom - (bottom - top);
            bottom = pageBottom;
        }
        float width = axisConverter.getViewWidth() / 2;
        RectF bounds = new RectF(center.x - width/2, top, center.x + width/2, bottom);
        currentAnno.setBounds(bounds);
        currentAnno.setPageNumber(pageIndex);
        currentAnno.setBorderLimits(axisConverter.getPageTop(pageIndex), axisConverter.getPageBottom(pageIndex));
        currentAnno.setSelected(true);
        ((TextAnnotationEditor)currentAnno).setVisibility(false);
        pdfReader.placeAnnotation(currentAnno);
        showEditor();
    }

    /**
     * The cast accepts a TextAnnotationEditor or null, so the later null check guards only
     * setLimitY; reset runs before setCacheAnno links the annotation.
     */
    public final void showEditor() {
        editorView.reset();
        editorView.setCacheAnno((TextAnnotationEditor)currentAnno);
        editorView.setVisibility(VISIBLE);
        editorView.showEditorAndKeyboard();
        if (currentAnno != null) {
            editorView.setLimitY((int) axisConverter.getPageBottom(currentAnno.getPageNumber()));
        }
        requestLayout();
    }

    /**
     * TextUpdateRunnable applies the change on the main thread and drops it unless free text is
     * being edited.
     */
    public final void updateText(int mode, String text) {
        uiExecutor.postToMain(new TextUpdateRunnable(this, mode, text));
    }
    
    public final int getHalfHeight() {
        return axisConverter.getViewHeight() / 2;
    }
}
