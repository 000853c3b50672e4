package com.tencent.pdfium;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;

import com.Zalratec.PDFReader;

import java.util.ArrayList;

/**
 * Thin Java binding over the native PDF library. Documents, pages and text pages are passed around
 * as long handles, and each kind has its own close method here.
 */
public class PDFium {

    /**
     * One outline entry as returned by getOutline. Its fields are final, so an entry never changes
     * after it is built.
     */
    public static class OutlineItem {
        /**
         * The constructor is package-private, so code outside this package gets entries only from
         * getOutline.
         */
        OutlineItem(String title, int page, int level) {
            this.level = level;
            this.title = title;
            this.page = page;
        }

        public final String title;
        public final int page, level;
    }

    // Loads the native libraries from the configured path, or from the default library path when none is set.
    static {
        // An empty libsPath loads both libraries by name from the default library path. A null libsPath
        // throws here, failing class initialisation, and every later use of PDFium then fails too.
        if (PDFReader.libsPath.equalsIgnoreCase("")) {
            // The core library is loaded before the JNI library, so it is already in the process
            // when the JNI library is linked. Keep this order in both branches.
            System.loadLibrary("mttpdfcore");
            System.loadLibrary("mttpdfjni");
        } else {
            // libsPath is joined to the file name with no separator added, so it must end with one. For
            // example, "/data/lib/" gives "/data/lib/libmttpdfcore.so".
            System.load(PDFReader.libsPath + "libmttpdfcore.so");
            System.load(PDFReader.libsPath + "libmttpdfjni.so");
        }
    }

    /**
     * Opens a PDF file from given file path.
     */
    public native long openDocument(String filePath, String password);

    /**
     * Gets count of pages in a document.
     */
    public native int getPageCount(long document);

    /**
     * Loads a page at given page index.
     */
    public native long loadPage(long document, int pageIndex);

    /**
     * Gets size of a page(Width & Height) at given page index.
     */
    public native float[] getPagesSize(long document, int index, int rotate);

    /**
     * Close page with given page handle.
     */
    public native void closePage(long page);

    /**
     * Close document.
     */
    public native void closeDocument(long document);

    /**
     * Render page portion into given surface.
     *
     * @param document   document handle
     * @param page       page handle
     * @param startX     left boundary
     * @param startY     top boundary
     * @param sizeX      bitmap width
     * @param sizeY      bitmap height
     * @param surface    bitmap
     * @param annotation set true to render annotation
     */
    public native void renderPage(long document, long page, int startX, int startY, int sizeX, int sizeY, Bitmap surface, boolean annotation);

    /**
     * Render page portion into given surface.
     *
     * @param document   document handle
     * @param page       page handle
     * @param startX     left boundary
     * @param startY     top boundary
     * @param sizeX      bitmap width
     * @param sizeY      bitmap height
     * @param surface    bitmap
     * @param callback   callback
     * @param annotation set true to render annotation
     */
    public native void renderPageProgressive(long document, long page, int startX, int startY, int sizeX, int sizeY, Bitmap surface, IProgressiveCallback callback, boolean annotation);

    /**
     * Convert point in device into relative page of PDF
     *
     * @param pagePtr       handle of page
     * @param startX        left margin of page
     * @param startY        top margim of page
     * @param sizeX         width of page
     * @param sizeY         height of page
     * @param rotate        page rotate
     * @param deviceCoord_x point x relative to LCD/Mobile Device
     * @param deviceCoord_y point y relative to LCD/Mobile Device
     */
    public native PointF nativeDeviceCoordsToPage(long pagePtr, int startX, int startY,
                                                  int sizeX, int sizeY, int rotate,
                                                  int deviceCoord_x, int deviceCoord_y);

    /**
     * Convert point relative to a page into a pixel in device.
     *
     * @param pagePtr    handle of page
     * @param startX     left margin of page
     * @param startY     top margim of page
     * @param sizeX      width of page
     * @param sizeY      height of page
     * @param rotate     page rotate
     * @param pageCoordx point x relative to a page
     * @param pageCoordy point y relative to a page
     */
    public native Point nativePageCoordsToDevice(long pagePtr, int startX, int startY,
                                                 int sizeX, int sizeY, int rotate,
                                                 double pageCoordx, double pageCoordy);


    /**
     * Get char count in a text page.
     */
    public native int getCharCount(long textPage);

    /**
     * Get texts between start and end.
     *
     * @param start     set negative value to start from ZERO
     * @param end       set negative value to goto the end.
     */
    public native String getPageText(long textPage, int start, int end);

    /**
     * Close text page handle.
     */
    public native void closeTextPage(long textPage);

    /**
     * Returns a text page handle for the getCharCount, getPageText, getCharBoxInPageCoords and
     * search calls. Release it with closeTextPage.
     */
    public native long loadTextPage(long page);

    public native Image getImage(long page, int obj_index);

    public native ImageObject getImageObject(long page, float x, float y,
                                             float pageWidth, float pageHeight, byte[] jpgData);

    public native ArrayList search(byte[] keyword, int flags, long textPage, double pageHeight, double pageWidth, long page);

    public native void forceStop(long document);
    
    public native int extractPagesToNew(long src, long start, String path, int len);

    public native OutlineItem[] getOutline(long doc);

    public native float[] getCharBoxInPageCoords(long textPage, int charIndex, int count);

    public native long createNewDocument();

    public native long createJpegImageObj(long doc, String filePath);

    public native long createFlateImageObj(long doc, byte[] imageRGB, int widthPt, int heightPt);

    public native int getPageObjectIndex(long pageHandler, String name);

    public native boolean updateObjectRect(long pageHandler, int objIndex, float dx, float dy,
                                           float scale);

    public native boolean rotateObject(long pageHandler, int objIndex, double a, double b,
                                       double c, double d, double e, double f);

    public native boolean deletePageObject(long pageHandler, int objIndex);

    public native boolean insertImage(long page, long imageObj, float left, float top,
                                      float right, float bottom, byte[] name);

    /**
     * This overload takes raw image data plus a position and rotation. Java picks between the two
     * insertImage methods by their parameter types alone.
     */
    public native boolean insertImage(long page, long document, byte[] imageData, int pathCount,
                                      int pathSize, float cosRot, float sinRot, float posX, float posY);

    public native int addImagePage(long document, long pageHandler);

    public native void saveDoc(long document, int fileHandle);

    public native int getPageAnnosCount(long page);

    public native double[] getImageRotateSin(long page, int imageIndex);
}
