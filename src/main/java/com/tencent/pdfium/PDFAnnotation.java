/*
 * Java side of an annotation held in a native page. Each public method forwards to a private
 * native method, passing the page pointer from the subclass's getPagePtr and an index that
 * getAnnotIndex looks up again from the stored id and last known index. Calls that take or return
 * coordinates also pass the page width and height from pagetSize, so setPageSize must come first.
 * Strings go to native code as UTF-16LE bytes and come back as Java strings; text style, contents,
 * baseline, padding and highlight type are stored under string keys such as DA and Contents.
 */
package com.tencent.pdfium;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

public abstract class PDFAnnotation {

    /**
     * Type codes for createAnnotation; IS_HIDDEN is the bit of the flags word that setVisibility
     * and getVisibility manage.
     */
    public static final int TYPE_FREETEXT = 3;
    public static final int TYPE_ARROW = 4;
    public static final int TYPE_SQUARE = 5;
    public static final int TYPE_CIRCLE = 6;
    public static final int TYPE_HIGHLIGHT = 9;
    public static final int TYPE_UNDERLINE = 10;
    public static final int TYPE_STRIKEOUT = 12;
    public static final int TYPE_STAMP = 13;
    public static final int TYPE_INK = 15;
    public static final int TYPE_WATERMARK = 24;
    public static final int IS_HIDDEN = 2;

    /**
     * Page size for every coordinate call; it is null until setPageSize, and getPageWidth and
     * getPageHeight then throw NullPointerException.
     */
    PointF pagetSize;
    /**
     * Last known position of the annotation on its page, refreshed by getAnnotIndex and
     * createAnnotation.
     */
    int index;
    /**
     * Identifier sent with the cached index to the native lookup in getAnnotIndex.
     */
    String id;

    public String getId() {
        return id;
    }

    //annot id
    public void setID(String id) {
        this.id = id;
    }

    //索引位置
    public void setIndex(int index) {
        this.index = index;
    }

    public int getAnnotIndex() {
        // The native lookup gets both the id and the cached index, and its answer replaces the
        // cache, so later calls start from the newest position.
        this.index = getAnnotIndex(getPagePtr(), this.id, this.index);
        return this.index;
    }

    public int createAnnotation(int type, String author) {
        // If the encoding fails, the stack trace is printed and the earlier index is returned
        // unchanged.
        try {
            this.index = createAnnotation(type, getPagePtr(), author.getBytes("UTF-16LE"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return this.index;
    }

    public String getAnnotAuthor(int index) {
        return getAnnotAuthor(getPagePtr(), index);
    }

    public boolean setQuadPoints(int[][] points) {
        return setQuadPoints(getPagePtr(), getAnnotIndex(), getPageWidth(), getPageHeight(), points);
    }

    public void setPageSize(PointF pageSize){
        pagetSize = pageSize;
    }

    public float getPageWidth() {
        return pagetSize.x;
    }

    public float getPageHeight() {
        return pagetSize.y;
    }

    public void setInteriorColor(int[] color) {
        setInteriorColor(getPagePtr(),getAnnotIndex(),color);
    }

    public int[] getInteriorColor(){
        return getInteriorColor(getPagePtr(),getAnnotIndex());
    }

    public void setColor(int[] color){
        setColor(getPagePtr(),getAnnotIndex(),color);
    }

    public int[] getColor(){
        return getColor(getPagePtr(),getAnnotIndex());
    }
    //坐标为page范围内坐标
    public void setRect(RectF rect){
        setRect(getPagePtr(),getAnnotIndex(),getPageWidth(),getPageHeight(),rect.left,rect.top,rect.right,rect.bottom);
    }

    public void setInkList(float[] nativePoints) {
        setInkList(getPagePtr(),getAnnotIndex(),getPageWidth(),getPageHeight(),nativePoints);
    }

    public float[] getInkList(){
        return getInkList(getPagePtr(),getAnnotIndex(),getPageWidth(),getPageHeight());
    }

    public int getReaderType(){
        return getReaderType(getPagePtr(),getAnnotIndex());
    }

    public int[][] getQuadPoints(){
        return getQuadPoints(getPagePtr(),getAnnotIndex(),getPageWidth(),getPageHeight());
    }

    public RectF getRect(){
        return getRectF(getPagePtr(),getAnnotIndex(),getPageWidth(),getPageHeight());
    }

    public void delete(){
        delete(getPagePtr(),getAnnotIndex());
    }

    public void setBorder(float border){
        setBorder(getPagePtr(),getAnnotIndex(),border);
    }
    public float getBorder(){
        return getBorder(getPagePtr(),getAnnotIndex());
    }

    public void setVisibility(boolean isVisible){
        int flag = getFlags(getPagePtr(),getAnnotIndex());

        // The current flags are read first so other bits survive and only IS_HIDDEN changes.
        // Example: flags 6 made visible become 6 - 2 = 4; flags 4 made hidden become 4 | 2 = 6.
        if(isVisible){
            // The test guards the subtraction: without it, flags 4 with the bit already clear
            // would turn into 2.
            if((flag & IS_HIDDEN)>0){
                flag -= IS_HIDDEN;  //清除隐藏标志位
            }
        } else {
            flag |= IS_HIDDEN;
        }
        setFlags(getPagePtr(),getAnnotIndex(),flag);

    }

    public boolean getVisibility(){
        // Visible means the IS_HIDDEN bit is clear, so flags 0 or 4 count as visible and 2 or 6 as
        // hidden.
        return (getFlags(getPagePtr(),getAnnotIndex()) & IS_HIDDEN) == 0;
    }

    //数组内分别为R、G、B和不透明度
    public void setTextFormat(float size, float[] color){
        // With fewer than three components, neither DA nor CA is written.
        if(color.length < 3){
            return;
        }
        //注意利用空格分隔
        String text = "/QBHeiti "+size+" Tf "+color[0]+" "+color[1]+" "+color[2]+" rg";

        // With size 12 and color {1, 0, 0}, DA becomes "/QBHeiti 12.0 Tf 1.0 0.0 0.0 rg", seven
        // space-separated tokens that getTextFormat parses back.
        try {
            setStringValue(getPagePtr(),getAnnotIndex(),"DA",text.getBytes("UTF-16LE"));
            // A fourth component, if present, is stored under CA; getTextFormat does not read it
            // back.
            if(color.length >= 4){
                setFloatValue(getPagePtr(),getAnnotIndex(),"CA",color[3]);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void setTextContents(String content){
        try {
            setStringValue(getPagePtr(),getAnnotIndex(),"Contents",content.getBytes("UTF-16LE"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public String getTextContents(){
        return getStringValue(getPagePtr(),getAnnotIndex(),"Contents");
    }

    public float[] getTextFormat(){
        String da = getStringValue(getPagePtr(),getAnnotIndex(),"DA");
        // A missing or empty DA gives an empty array rather than four zeros.
        if(TextUtils.isEmpty(da)){
            return new float[0];
        }

        String[] datas = da.split(" ");
        float[] floatData = new float[4];
        // Only the seven-token layout written by setTextFormat is parsed, with tokens 1, 3, 4 and
        // 5 as size, red, green and blue; any other token count returns four zeros.
        if(datas.length == 7){
            floatData[0] = Float.parseFloat(datas[1]);
            floatData[1] = Float.parseFloat(datas[3]);
            floatData[2] = Float.parseFloat(datas[4]);
            floatData[3] = Float.parseFloat(datas[5]);
        }

        return floatData;
    }

    public void setTextBaseLine(float baseLine){
        setFloatValue(getPagePtr(),getAnnotIndex(),"BASELINE",baseLine);
    }

    public float getTextBaseLine(){
        return getFloatValue(getPagePtr(),getAnnotIndex(),"BASELINE");
    }

    public void setWatermarkBox(float width,float height,float angle){
        long pagePtr = getPagePtr();
        int pageRotation = getPageRotation(pagePtr);
        // The native page rotation is added to the given angle, so angle 30 on a page reporting 90
        // stores 120 as the third WMBox value.
        float[] datas = new float[]{width,height,angle+pageRotation};
        setFloatArray(pagePtr,getAnnotIndex(),"WMBox",datas);
    }

    public void updateGenerateAp()
    {
        updateGenerateAp(getPagePtr(),getAnnotIndex());
    }

    public void setHighLightType(String hlType){
        try {
            setStringValue(getPagePtr(),getAnnotIndex(),"highLightType",hlType.getBytes("UTF-16LE"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public String getHighLightType(){
        return getStringValue(getPagePtr(),getAnnotIndex(),"highLightType");
    }

    public void setTextPadding(float padding){
        setFloatValue(getPagePtr(),getAnnotIndex(),"PADDING",padding);
    }

    public float getTextPadding(){
        return getFloatValue(getPagePtr(),getAnnotIndex(),"PADDING");
    }

    public void setArrowPoints(float[] arrowPoints){
        setFloatList(getPagePtr(),getAnnotIndex(),getPageWidth(),getPageHeight(),"ArrowPoints",arrowPoints);
    }

    public float[] getArrowPoints(){
        return getFloatList(getPagePtr(),getAnnotIndex(),getPageWidth(),getPageHeight(),"ArrowPoints");
    }

    public void setStampInfo(String text,int width,int height){
        setStampInfo(getPagePtr(),getAnnotIndex(),text,width,height);
    }

    /**
     * Supplied by each subclass and called afresh on every wrapper call; setWatermarkBox reads it
     * once and uses it for both of its native calls.
     */
    public abstract long getPagePtr();

    private native int getReaderType(long pagePtr, int index);

    private native int[][] getQuadPoints(long pagePtr, int index, float width, float height);

    private native RectF getRectF(long pagePtr, int index, float width, float height);

    private native void delete(long pagePtr, int index);

    private native void setBorder(long pagePtr, int index, float width);

    private native float getBorder(long pagePtr, int index);

    private native int getFlags(long pagePtr, int index);

    private native void setFlags(long pagePtr,int index,int value);

    private native void setStringValue(long pagePtr, int index, String key, byte[] value);

    private native String getStringValue(long pagePtr,int index,String key);

    private native void setFloatValue(long pagePtr,int index,String key,float value);

    private native float getFloatValue(long pagePtr,int index,String key);

    private native void setFloatArray(long pagePtr,int index,String key,float[] datas);

    private native void setFloatList(long pagePtr, int index, float width, float height,String key, float[] value);

    private native float[] getFloatList(long pagePtr, int index, float width, float height,String key);

    private native float[] setStampInfo(long pagePtr, int index, String text, int width, int height);

    /**
     * Unlike the other natives, the type comes before the page pointer here.
     */
    private native int createAnnotation(int type, long pagePtr, byte[] author);

    private native int getAnnotIndex(long pagePtr, String nmValue, int index);

    private native String getAnnotAuthor(long pagePtr, int index);

    private native boolean setQuadPoints(long pagePtr, int index, float width, float height,int[][] points);

    private native int getPageRotation(long pagePtr);

    private native void setInteriorColor(long pagePtr, int index,int[] color);

    private native int[] getInteriorColor(long pagePtr, int index);

    private native void setColor(long pagePtr,int index,int[] color);

    private native int[] getColor(long pagePtr,int index);

    private native void setRect(long pagePtr,int index,float width,float height,float left,float top,float right,float bottom);

    private native void setInkList(long pagePtr,int index,float width,float height,float[] points);

    private native float[] getInkList(long pagePtr,int index,float width,float height);

    private native void updateGenerateAp(long pagePtr,int index);
}
