/*
 * Wraps one native PDFium document for the reader: it opens the document, renders pages and
 * character boxes, searches text, inserts images, builds new PDFs from images, and keeps the app's
 * own annotations in step with the file. Page handles come from a PageCache that receives the
 * document handle only after opening succeeds, so openDocument must run before any page-level
 * call. Rendered bitmaps live in a BitmapCache whose writes lock its inner cache object.
 * Annotation edits are tracked per page: pages are marked pending, loadPageAnnotations snapshots
 * each page's app annotations, and syncAnnotations rewrites the document to match those snapshots.
 * Tasks run on a shared engine executor unless closing is set, and image insertion and
 * image-to-PDF conversion refuse any thread not named PDFEngineThread.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.Zalratec.annotation.AnnotationInfo;
import com.Zalratec.annotation.AnnotationTool;
import com.Zalratec.engine.PdfEngineExecutor;
import com.tencent.pdfium.IProgressiveCallback;
import com.tencent.pdfium.Image;
import com.tencent.pdfium.ImageObject;
import com.tencent.pdfium.PDFAnnotation;
import com.tencent.pdfium.PDFPasswordException;
import com.tencent.pdfium.PDFium;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PdfDocumentManager {

    /**
     * Owner queried for page sizes and the image cache directory, and told about open errors.
     */
    private PDFReader reader;
    /**
     * Native document handle; stays 0 until openDocument succeeds.
     */
    long docPtr;
    /**
     * Set by loadPageCount; stays 0 if counting fails on a fresh manager.
     */
    int pageCount;
    /**
     * True only after opening failed with PDFPasswordException.
     */
    private boolean passwordRequired;
    PDFium pdfium;
    /**
     * Stays null until loadOutline finds at least one item.
     */
    List outline;
    private Handler mainHandler;
    /**
     * Once true, execute drops new tasks without notice.
     */
    AtomicBoolean closing;
    /**
     * Page indexes whose annotations syncAnnotations must reconcile; a set, so marking a page
     * twice has no extra effect.
     */
    private Set pendingPages;
    /**
     * Page index to a set of AnnotationInfo snapshots, used by syncAnnotations as the state the
     * document should end up in.
     */
    private Map cachedAnnotations;
    /**
     * IDs of annotations created through addAnnotation.
     */
    Set addedIds;
    private BitmapCache bitmapCache;
    PageCache pageCache;
    /**
     * Extra change flag that hasAnnotationChanges counts alongside pending pages.
     */
    private boolean dirty;

    /**
     * Each manager gets its own PDFium binding, shared with its page cache; the cache has no
     * document handle until openDocument succeeds.
     */
    public PdfDocumentManager(PDFReader reader) {
        this.docPtr = 0;
        this.pageCount = 0;
        this.passwordRequired = false;
        this.outline = null;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.closing = new AtomicBoolean(false);
        this.pendingPages = new HashSet();
        this.cachedAnnotations = new HashMap();
        this.addedIds = new HashSet();
        this.reader = reader;
        this.pdfium = new PDFium();
        this.bitmapCache = new BitmapCache();
        this.pageCache = new PageCache(pdfium);
    }

    /**
     * Empty keys and null bitmaps are ignored; the lock on the inner cache is the same one used by
     * prefix removal and full eviction.
     */
    public void putBitmap(String key, Bitmap bitmap) {
        synchronized (bitmapCache.cache) {
            if (!TextUtils.isEmpty(key) && bitmap != null) {
                bitmapCache.cache.put(key, bitmap);
            }
        }
    }

    public Bitmap getCachedBitmap(String key) {
        return this.bitmapCache.getCachedBitmap(key);
    }

    /**
     * Keys are read from snapshot() and matched by prefix, so prefix "p1" removes both "p1_0" and
     * "p12_0".
     */
    public void removeBitmapsWithPrefix(String prefix) {
        synchronized (bitmapCache.cache) {
            for (String key : (Set<String>) bitmapCache.cache.snapshot().keySet()) {
                if (key.startsWith(prefix)) {
                    bitmapCache.cache.remove(key);
                }
            }
        }
    }

    /**
     * Evicts every cached bitmap under the same lock as putBitmap.
     */
    public void clearBitmapCache() {
        synchronized (bitmapCache.cache) {
            bitmapCache.cache.evictAll();
        }
    }

    public Bitmap getBitmap(int bitmapWidth, int bitmapHeight) {
        return this.bitmapCache.getBitmap(bitmapWidth, bitmapHeight);
    }

    /**
     * Posts to the main looper even while closing is set.
     */
    public void postToMain(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * A task submitted after closing is set is silently dropped, so callers can't count on it
     * running.
     */
    public void execute(Runnable task) {
        if (!closing.get()) {
            PdfEngineExecutor.getInstance().execute(task);
        }
    }

    public PDFReader getReader() {
        return reader;
    }

    /**
     * Same as opening with a null password.
     */
    public void openDocument(String path) {
        openDocument(path, null);
    }

    /**
     * On success the page count is loaded and the page cache gets the handle; a
     * PDFPasswordException only sets passwordRequired, so callers check isPasswordRequired and
     * retry with a password. Any other failure is reported to the reader, and docPtr keeps its
     * earlier value whenever opening throws.
     */
    public void openDocument(String path, String pwd) {
        try {
            docPtr = pdfium.openDocument(path, pwd);
            loadPageCount();
            passwordRequired = false;
            // getPage resolves pages through this cache, which is handed the document handle here.
            pageCache.documentHandle = docPtr;
        } catch (Throwable e) {
            if (e instanceof PDFPasswordException) {
                passwordRequired = true;
                return;
            }
            passwordRequired = false;
            reader.reportOpenError(e, path);
        }
    }

    public synchronized boolean isPasswordRequired() {
        return passwordRequired;
    }

    /**
     * Does nothing with no document; a failed count leaves pageCount unchanged.
     */
    private void loadPageCount() {

        if (docPtr == 0) {
            return;
        }

        try {
            pageCount = pdfium.getPageCount(docPtr);
        } catch (Exception e) {
        }
    }

    /**
     * 根据页码获取页句柄（由 PageCache 提供）。
     *
     * @param index 页码
     */
    public long getPage(int index) {
        return pageCache.getPageHandle(index);
    }

    /**
     * Returns 0 when native loading throws; there is no other failure signal.
     */
    public long loadTextPage(long pagePtr) {
        long textPage = 0;
        try {
            textPage = pdfium.loadTextPage(pagePtr);
        } catch (Exception e) {
        }
        return textPage;
    }

    /**
     * Errors from closing are ignored.
     */
    public void closeTextPage(long textPagePtr) {
        try {
            pdfium.closeTextPage(textPagePtr);
        } catch (Exception e) {
        }
    }

    /**
     * Returns false for a null bitmap or when native rendering throws. The offsets are negated as
     * in renderPageProgressive.
     */
    public boolean renderPage(Bitmap bitmap, long pagePtr, int startX, int startY, int width, int height, boolean annotation) {
        if (bitmap == null) {
            return false;
        }
        try {
            // For example startX 100 and startY 50 reach the native call as -100 and -50.
            pdfium.renderPage(docPtr, pagePtr, startX * -1, startY * -1, width, height, bitmap, annotation);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Unlike renderPage there is no null check and no result; a throw is swallowed, so the caller
     * learns nothing from it.
     */
    public void renderPageProgressive(Bitmap bitmap, long pagePtr, int startX, int startY, int sizeX, int sizeY, IProgressiveCallback callback, boolean annotation) {
        try {
            pdfium.renderPageProgressive(docPtr, pagePtr, startX * -1, startY * -1, sizeX, sizeY, bitmap, callback, annotation);
        } catch (Exception e) {
        }
    }

    /**
     * True when any page awaits sync or the dirty flag is set.
     */
    public boolean hasAnnotationChanges() {
        return !pendingPages.isEmpty() || dirty;
    }

    /**
     * Fetches at most once while successful; a null or empty native result leaves outline null, so
     * a later call fetches again. Returns whether a non-empty outline is held.
     */
    public boolean loadOutline() {
        if (outline == null) {
            PDFium.OutlineItem[] tempOutline = pdfium.getOutline(docPtr);
            if (tempOutline != null && tempOutline.length > 0) {
                outline = new ArrayList(Arrays.asList(tempOutline));
            }
        }
        return outline != null && !outline.isEmpty();
    }

    public synchronized List getOutline() {
        return outline;
    }

    /**
     * Returns null if the native box fetch throws. Each rect is built from the mapped left-top and
     * right-bottom corners as integer device points.
     */
    public Rect[] getCharRects(long pagePtr, long textPagePtr, int startIndex, int charCount, PointF pageSize) {
        Rect[] rects = null;
        float[] bos = null;
        try {
            // The result holds four floats per character: left, top, right, bottom.
            bos = pdfium.getCharBoxInPageCoords(textPagePtr, 0, charCount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The array length must be exactly charCount * 4 (10 characters give 40 floats);
        // otherwise null is returned.
        if (bos != null && bos.length == (charCount << 2)) {
            rects = new Rect[charCount];
            for (int i = 0; i < charCount; i++) {
                int l = i << 2;
                float left = bos[l];
                float top = bos[l + 1];
                float right = bos[l + 2];
                float bottom = bos[l + 3];
                // The casts truncate, so a page 595.7 wide is mapped as 595.
                int pageWidth = (int) pageSize.x;
                int pageHeight = (int) pageSize.y;
                RectF pageBounds = new RectF(left, top, right, bottom);
                // Maps each corner from page space to device space, with the page size as the
                // device extent, origin 0,0 and rotation 0.
                Point lt = pdfium.nativePageCoordsToDevice(pagePtr, 0, 0, pageWidth, pageHeight, 0, pageBounds.left, pageBounds.top);
                Point rb = pdfium.nativePageCoordsToDevice(pagePtr, 0, 0, pageWidth, pageHeight, 0, pageBounds.right, pageBounds.bottom);
                rects[i] = new Rect(lt.x, lt.y, rb.x, rb.y);
            }
        }

        return rects;
    }

    /**
     * Scans from the highest index down and stops at the first app annotation containing the
     * point, so among overlapping ones the highest index wins. The test is strict on every side,
     * top < y < bottom: a box left 10, right 50, top 20, bottom 80 contains (30,40) but not
     * (10,40). The float bounds are truncated to ints.
     */
    public Rect findAnnotationAt(int pageIndex, float x, float y) {
        PDFAnnotation annotation = null;
        for (int i = getAnnotationCount(pageIndex) - 1; i >= 0; i--) {
            PDFAnnotation anno = getAnnotation(pageIndex, i);
            if (isAppAnnotation(anno)) {
                RectF boundingBox = anno.getRect();
                if (boundingBox.left < x && boundingBox.right > x && boundingBox.bottom > y && boundingBox.top < y) {
                    annotation = anno;
                    break;
                }
            }
        }
        if (annotation != null) {
            RectF boundingBox = annotation.getRect();
            return new Rect((int) boundingBox.left, (int) boundingBox.top, (int) boundingBox.right, (int) boundingBox.bottom);
        }
        return null;
    }

    /**
     * Tags the found object with pageIndex so renderImageObject can resolve its page later; null
     * when nothing is found or the lookup throws.
     */
    public ImageObject getImageObject(int pageIndex, long pagePtr, float x, float y, float pageWidth, float pageHeight) {
        try {
            ImageObject imageObject = pdfium.getImageObject(pagePtr, x, y, pageWidth, pageHeight, null);
            if (imageObject != null) {
                imageObject.setPageIdx(pageIndex);
            }
            return imageObject;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * An id the page doesn't hold gives index -1 and is ignored.
     */
    public void removePageObject(int pageIndex, String id) {
        long pagePtr = getPage(pageIndex);
        int index = pdfium.getPageObjectIndex(pagePtr, id);
        if (index != -1) {
            pdfium.deletePageObject(pagePtr, index);
        }
    }

    /**
     * Reads the object's image and two rotation values, treats them as a sine and a cosine, turns
     * them into an angle, and returns the image rotated by it with filtering; any throw gives
     * null.
     */
    public Bitmap renderImageObject(ImageObject imageObject) {
        if (imageObject == null) {
            return null;
        }

        try {
            long pagePtr = getPage(imageObject.pageIdx);
            Image image = pdfium.getImage(pagePtr, imageObject.objIdx);
            double[] rotates = pdfium.getImageRotateSin(pagePtr, imageObject.objIdx);
            double rotateAngle = Math.asin(rotates[0]);
            rotateAngle = Math.toDegrees(rotateAngle);
            double rotateAngle2 = Math.acos(rotates[1]);
            rotateAngle2 = Math.toDegrees(rotateAngle2);
            // The cosine-based angle replaces the sine-based one only when they differ and the
            // sine angle isn't negative: sine 0.5, cosine -0.866 give 30 and 150, so 150 is used;
            // sine -0.5, cosine 0.866 give -30 and 30, so -30 stays.
            if (rotateAngle != rotateAngle2 && rotateAngle >= 0) {
                rotateAngle = rotateAngle2;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate((float) rotateAngle);
            Bitmap rotated = Bitmap.createBitmap(image.toBitMap(), 0, 0, image.toBitMap().getWidth(), image.toBitMap().getHeight(), matrix, true);
            if (image == null) {
                return null;
            }

            return rotated;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The keyword is encoded as UTF-16LE, and page height is passed before width; null is returned
     * if anything throws. Synchronized on the manager, like the annotation bookkeeping methods.
     */
    public synchronized ArrayList searchText(int pageIndex, String keyword) {
        ArrayList results = null;
        try {
            PointF size = reader.getPageSize(pageIndex);
            long page = getPage(pageIndex);
            long textPage = loadTextPage(page);
            results = pdfium.search(keyword.getBytes("UTF-16LE"), 1, textPage, size.y, size.x, page);
            closeTextPage(textPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * The engine thread is recognised by its name alone.
     */
    private static boolean isExecutorThread() {
        return "PDFEngineThread".equals(Thread.currentThread().getName());
    }

    /**
     * The ID is the fixed prefix plus the current time in milliseconds; isAppAnnotation later
     * relies on that prefix. The tool picks the subtype before creation and writes its data last.
     */
    public void addAnnotation(int pageIndex, AnnotationTool tool) {
        String id = "QQBrowserNew" + System.currentTimeMillis();
        PDFAnnotation annotation = new NewAnnotation(this, pageIndex);
        annotation.createAnnotation(tool.getSubtype(), id);
        addedIds.add(id);
        PointF pageSize = reader.getPageSize(pageIndex);
        annotation.setID(id);
        annotation.setPageSize(pageSize);
        tool.applyTo(annotation);
    }

    /**
     * Resolves the page through the cache on every call.
     */
    public int getAnnotationCount(int pageIndex) {
        return pdfium.getPageAnnosCount(getPage(pageIndex));
    }

    /**
     * The ID is taken from the author field at that index, so isAppAnnotation tests whatever that
     * field holds.
     */
    public PDFAnnotation getAnnotation(int pageIndex, int index) {
        PDFAnnotation annotation = new QueriedAnnotation(this, pageIndex);
        annotation.setID(annotation.getAnnotAuthor(index));
        annotation.setIndex(index);
        annotation.setPageSize(reader.getPageSize(pageIndex));
        return annotation;
    }

    /**
     * Only nine reader types qualify (square, circle, highlight, ink, free text, arrow, underline,
     * strikeout, stamp), and then only with an ID carrying the app prefix; null, any other type,
     * or a null or unprefixed ID gives false.
     */
    public static boolean isAppAnnotation(PDFAnnotation annotation) {
        if (annotation == null) {
            return false;
        }

        int readerType = annotation.getReaderType();
        boolean valid = readerType == PDFAnnotation.TYPE_SQUARE || readerType == PDFAnnotation.TYPE_CIRCLE ||
                readerType == PDFAnnotation.TYPE_HIGHLIGHT || readerType == PDFAnnotation.TYPE_INK ||
                readerType == PDFAnnotation.TYPE_FREETEXT || readerType == PDFAnnotation.TYPE_ARROW ||
                readerType == PDFAnnotation.TYPE_UNDERLINE || readerType == PDFAnnotation.TYPE_STRIKEOUT ||
                readerType == PDFAnnotation.TYPE_STAMP;
        if (valid) {
            String id = annotation.getId();
            return id != null && id.startsWith("QQBrowserNew");
        }
        return false;
    }

    public synchronized void addPendingPage(int pageIndex) {
        pendingPages.add(pageIndex);
    }

    /**
     * Also drops every snapshot, so the next loadPageAnnotations reads the document again.
     */
    public synchronized void clearPendingPages() {
        pendingPages.clear();
        cachedAnnotations.clear();
    }

    /**
     * Returns the live set itself, not a copy, so later changes show through it.
     */
    public synchronized Set getPendingPages() {
        return pendingPages;
    }

    /**
     * Builds a page's snapshot only once until clearPendingPages; only app annotations are kept,
     * so a page without any caches an empty set and still counts as loaded.
     */
    public synchronized void loadPageAnnotations(int pageIndex) {
        if (cachedAnnotations.get(pageIndex) == null) {
            Set annotations = new HashSet();
            if (docPtr != -1L) {
                for (int i = 0, addCount = getAnnotationCount(pageIndex); i < addCount; i++) {
                    annotations.add(getAnnotation(pageIndex, i));
                }
            }
            Set annotationInfos = new HashSet();
            for (PDFAnnotation annotation : (Set<PDFAnnotation>) annotations) {
                if (isAppAnnotation(annotation)) {
                    annotationInfos.add(new AnnotationInfo(annotation));
                }
            }
            cachedAnnotations.put(pageIndex, annotationInfos);
        }
    }

    /**
     * First gathers each pending page's current app annotations, then compares them by ID with the
     * page's snapshot: snapshot-only entries are recreated, document-only ones deleted, and shared
     * ones overwritten from the snapshot. Snapshot {a,b} against document {b,c} updates b, creates
     * a and deletes c. A page with no snapshot loses all its app annotations, so
     * loadPageAnnotations must run for a page before it is synced.
     */
    public synchronized void syncAnnotations() {
        if (docPtr == -1L) {
            return;
        }
        Map annotationMap = new HashMap();
        if (docPtr != -1L) {
            for (Integer pageIndex : (Set<Integer>) pendingPages) {
                int addCount = getAnnotationCount(pageIndex);
                PDFAnnotation[] annotationArr = new PDFAnnotation[addCount];
                for (int i = 0; i < addCount; i++) {
                    annotationArr[i] = getAnnotation(pageIndex, i);
                }
                if (annotationArr.length > 0) {
                    Set annotationSet = new HashSet();
                    for (PDFAnnotation annotation : annotationArr) {
                        if (isAppAnnotation(annotation)) {
                            annotationSet.add(annotation);
                        }
                    }
                    if (!annotationSet.isEmpty()) {
                        annotationMap.put(pageIndex, annotationSet);
                    }
                }
            }
        }
        for (Integer pageIndex : (Set<Integer>) pendingPages) {
            // Pages whose handle comes back as -1 are skipped.
            if (getPage(pageIndex) != -1L) {
                Set cachedSet = (Set) cachedAnnotations.get(pageIndex);
                Set realSet = (Set) annotationMap.get(pageIndex);
                List toAdd = new ArrayList();
                List toRemove = new ArrayList();
                if (cachedSet == null && realSet == null) {
                    continue;
                }
                if (cachedSet != null && realSet == null) {
                    toAdd.addAll(cachedSet);
                } else if (cachedSet == null && realSet != null) {
                    toRemove.addAll(realSet);
                } else {
                    for (AnnotationInfo ai : (Set<AnnotationInfo>) cachedSet) {
                        PDFAnnotation matched = findMatchingAnnotation(ai, realSet);
                        if (matched != null) {
                            // Removing the match leaves only unmatched document annotations, which
                            // become deletions below.
                            realSet.remove(matched);
                            applyAnnotationData(ai, matched);
                            continue;
                        }
                        toAdd.add(ai);
                    }
                    if (!realSet.isEmpty()) {
                        toRemove.addAll(realSet);
                    }
                }
                if (!toRemove.isEmpty()) {
                    for (PDFAnnotation annotation : (List<PDFAnnotation>) toRemove) {
                        annotation.delete();
                    }
                }
                if (!toAdd.isEmpty()) {
                    for (AnnotationInfo ai : (List<AnnotationInfo>) toAdd) {
                        // A recreated annotation reuses the snapshot's type and ID, so the next
                        // sync matches it by ID.
                        PDFAnnotation annotation = new SyncedAnnotation(this, pageIndex);
                        annotation.createAnnotation(ai.type, ai.id);
                        annotation.setID(ai.id);
                        annotation.setPageSize(reader.getPageSize(pageIndex));
                        applyAnnotationData(ai, annotation);
                    }
                }
            }
        }
    }

    /**
     * Linear search compared with TextUtils.equals, so two null IDs match; returns the first hit
     * or null.
     */
    private static PDFAnnotation findMatchingAnnotation(AnnotationInfo ai, Set realSet) {
        if (ai != null && realSet != null) {
            for (PDFAnnotation annotation : (Set<PDFAnnotation>) realSet) {
                if (TextUtils.equals(annotation.getId(), ai.id)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    /**
     * Color and rect are always written, the border only when its width isn't -1, then the
     * subtype's own fields, then updateGenerateAp. An exception skips the remaining setters and is
     * only printed.
     */
    private static void applyAnnotationData(AnnotationInfo ai, PDFAnnotation annotation) {
        if (ai != null && annotation != null) {
            try {
                annotation.setColor(ai.color);
                annotation.setRect(ai.rect);
                if (ai.borderWidth != -1.0F) {
                    annotation.setBorder(ai.borderWidth);
                }
                // Per-subtype specific data
                if (ai.type == PDFAnnotation.TYPE_HIGHLIGHT || ai.type == PDFAnnotation.TYPE_UNDERLINE
                        || ai.type == PDFAnnotation.TYPE_STRIKEOUT) {
                    if (ai.quadPoints != null && ai.quadPoints.length > 0) {
                        annotation.setQuadPoints(ai.quadPoints);
                    }
                    annotation.setHighLightType(ai.highlightType);
                } else if (ai.type == PDFAnnotation.TYPE_INK) {
                    // Ink
                    if (ai.inkList != null) {
                        annotation.setInkList(ai.inkList);
                    }
                } else if (ai.type == PDFAnnotation.TYPE_SQUARE) {
                    // Set only when the fourth component isn't 255: {255,0,0,128} is applied,
                    // {255,0,0,255} is not.
                    if (ai.interiorColor[3] != 255) {
                        annotation.setInteriorColor(ai.interiorColor);
                    }
                } else if (ai.type == PDFAnnotation.TYPE_ARROW) {
                    // Arrow endpoints
                    if (ai.arrowPoints != null) {
                        annotation.setArrowPoints(ai.arrowPoints);
                    }
                } else if (ai.type == PDFAnnotation.TYPE_FREETEXT) {
                    // Free text
                    annotation.setTextContents(ai.textContents);
                    annotation.setTextFormat(ai.fontSize, ai.textColor);
                    annotation.setTextBaseLine(ai.textBaseLine);
                    annotation.setTextPadding(ai.textPadding);
                    annotation.setVisibility(ai.visible);
                }
                annotation.updateGenerateAp();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Returns -1 when decoding or saving fails. The JPEG branch re-encodes the bitmap into a
     * temporary file named after the MD5 of the source path and deletes it once the native object
     * exists; the other branch copies raw pixels into a heap buffer passed with the bitmap's width
     * and height.
     */
    private long createImageObject(long pagePtr, String path, boolean useJpeg) {
        Bitmap bitmap = BitmapUtils.decodeBitmap(path);
        if (bitmap == null) return -1;
        if (useJpeg) {
            PDFReader reader = getReader();
            if (TextUtils.isEmpty(reader.imageCachePath) && reader.activity != null) {
                File cacheDir = reader.activity.getExternalFilesDir(null);
                // The cache directory is chosen once, on first use, and kept on the reader.
                reader.imageCachePath = cacheDir.getAbsolutePath() + "/.readerCache";
            }
            String jpgPath = BitmapUtils.saveJpeg(bitmap, reader.imageCachePath, Md5Util.md5(path) + ".jpg");
            if (TextUtils.isEmpty(jpgPath)) {
                return -1;
            }
            long imageObj = pdfium.createJpegImageObj(pagePtr, jpgPath);
            new File(jpgPath).delete();
            return imageObj;
        } else {
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(buffer);
            byte[] bitmapBytes = buffer.array();
            if (bitmapBytes == null || bitmapBytes.length == 0) {
                return -1;
            }
            return pdfium.createFlateImageObj(pagePtr, bitmapBytes, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * The extension is the text after the last dot unless it holds a path separator: "/a/b.jpg"
     * gives "jpg", while "/a.dir/file" and "x." give none. A .jpg in any case is first handed to
     * native as is; a result of 0 or less falls back to decoding, as do all other extensions.
     */
    private long createImageObjectFromPath(long pagePtr, String imagePath, boolean allowJpegFast) {
        String ext = null;
        if (imagePath != null && !imagePath.isEmpty()) {
            int dot = imagePath.lastIndexOf('.');
            if (dot >= 0 && dot < imagePath.length() - 1) {
                String candidate = imagePath.substring(dot + 1);
                if (candidate.indexOf(File.separatorChar) < 0) {
                    ext = candidate;
                }
            }
        }

        if ("jpg".equalsIgnoreCase(ext)) {
            long imageObj = pdfium.createJpegImageObj(pagePtr, imagePath);
            if (imageObj > 0) {
                return imageObj;
            }
            return createImageObject(pagePtr, imagePath, allowJpegFast);
        }
        return createImageObject(pagePtr, imagePath, allowJpegFast);
    }

    /**
     * Off the engine thread it throws, unchecked; any failure, including the UTF-16LE encoding of
     * editData, is rethrown unchanged. An image object of 0 or -1 gives false.
     */
    public boolean insertImage(long pagePtr, String imagePath, RectF bounds, boolean allowJpegFast, String editData) {
        try {
            if (!isExecutorThread()) {
                throw new Exception("must call insertImage in executor thread");
            } else {
                long imageObj = createImageObjectFromPath(docPtr, imagePath, allowJpegFast);
                if (imageObj != 0 && imageObj != -1) {
                    return pdfium.insertImage(pagePtr, imageObj, bounds.left, bounds.top, bounds.right, bounds.bottom, editData.getBytes("UTF-16LE"));
                } else {
                    return false;
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Each image that yields an object becomes one page; failed images are skipped. The document
     * is saved only if the output descriptor opens. The descriptor and the document are closed
     * even when saving throws.
     */
    public void imagesToPdf(List imagePaths, String outputPath) {
        try {
            if (!isExecutorThread()) {
                throw new Exception("must call imagesToPdf in executor thread");
            } else {
                // A separate native document from docPtr; the finally block closes it whatever
                // happens inside.
                long document = pdfium.createNewDocument();
                try {
                    // Pages are added in list order.
                    for (String imagePath : (List<String>) imagePaths) {
                        long imageObj = createImageObjectFromPath(document, imagePath, true);
                        int result = -1;
                        if (imageObj != 0 && imageObj != -1) {
                            result = pdfium.addImagePage(document, imageObj);
                        }
                    }

                    try (ParcelFileDescriptor fileDescriptor = BitmapUtils.openFileDescriptor(outputPath)) {
                        if (fileDescriptor != null) {
                            pdfium.saveDoc(document, fileDescriptor.getFd());
                        }
                    }
                } finally {
                    pdfium.closeDocument(document);
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * setWatermarkBox gets the unrotated size, e.g. box (10,20,110,60) gives 100 x 40. The
     * annotation rect is the bounds of the corners rotated by angle.
     */
    public void addWatermark(int pageIndex, String text, float fontSize, float[] textColor, RectF box,
                      float textBaseLine, float angle) {
        // Uses the same ID prefix as addAnnotation, but the ID isn't recorded in addedIds.
        String id = "QQBrowserNew" + System.currentTimeMillis();
        WatermarkAnnotation annotation = new WatermarkAnnotation(this, pageIndex);
        annotation.createAnnotation(PDFAnnotation.TYPE_WATERMARK, id);
        PointF pageSize = reader.getPageSize(pageIndex);
        annotation.setID(id);
        annotation.setPageSize(pageSize);
        annotation.setTextBaseLine(textBaseLine);
        annotation.setTextFormat(fontSize, textColor);
        annotation.setTextContents(text);
        float boxWidth = box.right - box.left;
        float boxHeight = box.bottom - box.top;
        annotation.setWatermarkBox(boxWidth, boxHeight, angle);
        // The box's corners are rotated by angle and their axis-aligned bounds become the
        // annotation rect.
        List rotatedCorners = BitmapUtils.rotatedCorners(box, angle);
        RectF aabb = BitmapUtils.boundingBox(rotatedCorners);
        annotation.setRect(aabb);
        annotation.updateGenerateAp();
    }

    public boolean getDirty() {
        return dirty;
    }

    /**
     * Read back through getDirty and hasAnnotationChanges.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
