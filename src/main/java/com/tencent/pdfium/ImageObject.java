/*
 * Plain record of an image object's index and integer left, top, right and bottom; the page index
 * is set separately through setPageIdx.
 */
package com.tencent.pdfium;

public class ImageObject {
    public int pageIdx;
    public int objIdx;

    public int left;
    public int top;
    public int right;
    public int bottom;

    public ImageObject(int objIdx,int left, int top, int right, int bottom) {
        this.objIdx = objIdx;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void setPageIdx(int pageIdx) {
        this.pageIdx = pageIdx;
    }
}
