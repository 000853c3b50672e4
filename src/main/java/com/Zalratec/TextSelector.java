/*
 * Turns a selection rectangle on a page into selected text and highlight boxes. Lines are lists of
 * CharRect in page coordinates. findLinesInRect picks the touched lines with the top line first
 * and the bottom line last. selectText clips the first and last lines to the rectangle's
 * horizontal edges, joins the kept characters and draws each line's bounds mapped through
 * setScaleOffset. selectText, drawHighlights and selectImageObject each call resetState first, so
 * text, rectangles and points describe only the latest call.
 */
package com.Zalratec;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.tencent.pdfium.ImageObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * selecting and highlighting text engine
 */

public final class TextSelector {
    // Line position flags used by selectText
    private static final int LINE_FIRST = 1;
    private static final int LINE_LAST = 2;

    private String TAG = "COPYSELECT";

    private RectF mDrawRect = null;
    private RectF mLineRect = null;

    private StringBuilder mLineText = null;
    private Paint mHLPaint = null;

    /**
     * Page-to-screen mapping set by setScaleOffset: a screen coordinate is the page coordinate
     * times scale plus offset.
     */
    private PointF offset = new PointF();

    private float scale = 1.0f;

    StringBuilder mSelectText = null;
    /**
     * Set by selectText: the start point is the top-left of the first non-empty line, and the base
     * is its left edge 2 units above its bottom. The end point is the right edge of the last
     * non-empty line, 1 unit above its bottom.
     */
    PointF mStartPoint = null;
    PointF mStartBase = null;
    PointF mEndPoint = null;
    private int mWidth = 0;
    private int mHeight = 0;
	/**
	 * Page-coordinate bounds of each line visited by the last selectText, with an empty RectF for
	 * lines where nothing was kept.
	 */
	private ArrayList mLines = new ArrayList();

	public final ArrayList getLines() {
		return mLines;
	}

    public final void setViewSize(int w, int h) {
        mWidth = w;
        mHeight = h;
    }

    /**
     * Creates the reusable buffers on first use and clears them afterwards; the three points are
     * created once but keep their old values.
     */
    private void resetState() {
        if (mDrawRect == null)
            mDrawRect = new RectF();
        else
            mDrawRect.setEmpty();

        if (mSelectText == null)
            mSelectText = new StringBuilder();
        else
            mSelectText.delete(0, mSelectText.length());

        if (mLineRect == null)
            mLineRect = new RectF();
        else
            mLineRect.setEmpty();

        if (mLineText == null)
            mLineText = new StringBuilder();
        else
            mLineText.delete(0, mLineText.length());

        if (mHLPaint == null) {
            mHLPaint = new Paint();
            mHLPaint.setColor(0x4C136CE9);
        }

        if (mStartBase == null)
            mStartBase = new PointF();

        if (mEndPoint == null)
            mEndPoint = new PointF();

        if (mStartPoint == null)
            mStartPoint = new PointF();
    }

    /**
     * Screen display page and the actual page size ratio, satisfy each other
     */
    public final void setScaleOffset(float factor, float offsetX, float offsetY) {
        StringBuilder builder = new StringBuilder();
        builder.append("setFactor scaleRatio=").append(factor).append(" offsetX=").append(offsetX).append(" offsetY=").append(offsetY);
        scale = factor;

        offset.set(offsetX, offsetY);
    }

    /**
     * Each line must have at least one character; it is tested by its first character's top,
     * bottom and left and its last character's right. Only lines whose span strictly contains the
     * rectangle's top or bottom edge seed the selection, so if neither edge cuts a line the result
     * is empty.
     */
    public final List findLinesInRect(RectF in_rc, List lines) {
        Set select = new HashSet();
        RectF newRect = new RectF(in_rc);
        Iterator it = lines.iterator();
        while (it.hasNext()) {
            List<CharRect> ch = (List<CharRect>)it.next();
            // Check line intersects the rect
            if (ch.get(0).bottom > in_rc.top && ch.get(0).top < in_rc.bottom &&
                    ch.get(ch.size() - 1).right > in_rc.left &&
                    ch.get(0).left < in_rc.right) {
                // 交叉了
                if (in_rc.top > ch.get(0).top
                        && in_rc.top < ch.get(0).bottom) {
                    // Pull the top below this line so the later expansion scans only between the
                    // seeded edge lines.
                    newRect.top = ch.get(0).bottom;
                    select.add(ch);
                }
                if (in_rc.bottom > ch.get(0).top
                        && in_rc.bottom < ch.get(0).bottom) {
                    newRect.bottom = ch.get(0).top;
                    select.add(ch);
                }
                // Expand range
                if (newRect.right < ch.get(ch.size() - 1).right) {
                    newRect.right = ch.get(ch.size() - 1).right;
                }
                
                if (newRect.left > ch.get(0).left) {
                    newRect.left = ch.get(0).left;
                }
            }
        }
        // Add every line overlapping the expanded rect
        if (select.size() != 0) {
            select.addAll(expandLines(new HashSet(), newRect, lines));
        }
        
        // Order: top line first, bottom line last
        List pos = new ArrayList();
        // pos1 becomes the line with the smallest top and pos2 the line with the largest bottom;
        // the lines in between keep HashSet order and are not sorted.
        List<CharRect> pos1 = null;
        List<CharRect> pos2 = null;
        it = select.iterator();
        while (it.hasNext()) {
            List<CharRect> line = (List<CharRect>)it.next();
            if (pos1 == null || line.get(0).top < pos1.get(0).top) {
                pos1 = line;
            }
            if (pos2 == null || line.get(0).bottom > pos2.get(0).bottom) {
                pos2 = line;
            }
        }
        if (pos1 != null) {
            pos.add(0, pos1);
            select.remove(pos1);
        }
        if (pos2 != null && pos2 != pos1) {
            pos.add(pos.size(), pos2);
            select.remove(pos2);
        }
        // Middle lines go between the ends, e.g. with A highest and C lowest the list reads A,
        // then B, then C.
        if (pos.size() > 0)
            pos.addAll(1, select);
        return pos;
    }

    /**
     * Repeats the scan until a pass adds no line, widening the rectangle horizontally to the lines
     * just found so lines reachable only through them join on the next pass. The vertical bounds
     * never change, so there are at most one pass per line plus one.
     */
    private Set expandLines(Set select, RectF in_rc, List lines) {
        while (true) {
            int curSize = select.size();
            RectF newRect = new RectF(in_rc);
            Iterator it = lines.iterator();
            while (it.hasNext()) {
                List<CharRect> ch = (List<CharRect>)it.next();
                if (select.contains(ch))
                    continue;
                // Check line intersects the rect
                if (ch.get(0).bottom > in_rc.top && ch.get(0).top < in_rc.bottom &&
                        ch.get(ch.size() - 1).right > in_rc.left &&
                        ch.get(0).left < in_rc.right) {
                    select.add(ch);
                    if (newRect.right < ch.get(ch.size() - 1).right) {
                        newRect.right = ch.get(ch.size() - 1).right;
                    }
                    if (newRect.left > ch.get(0).left) {
                        newRect.left = ch.get(0).left;
                    }
                }
            }
            if (curSize == select.size()) {
                break;
            } else {
                in_rc = newRect;
            }
        }

        return select;
    }

    /**
     * 通过选中一定区域来获取选中文本
     * Through selecting a certain area to select the text
     */
    public final boolean selectText(Canvas canvas, List lines, RectF area) {
        // Returns false without touching any state when either argument is null.
        if (lines == null || area == null)
            return false;
        resetState();
        
        RectF in_rc = area;
        // A tap or a flat drag is grown by 8 units on every side so it can meet a line; e.g. a tap
        // at (100, 50) becomes (92, 42, 108, 58).
        if (area.right == area.left || area.top == area.bottom) {
            in_rc = new RectF(area.left - 8.0f, area.top - 8.0f, area.right + 8.0f, area.bottom + 8.0f);
        }
        List linepos = findLinesInRect(in_rc, lines);
        StringBuilder builder = new StringBuilder();
        builder.append("Total select line:").append(linepos.size());
        
        int lineCount = 0;
        Iterator it = linepos.iterator();
        boolean newStartPoint = false;
        mLines.clear();
        while (it.hasNext()) {
            List ch = (List)it.next();

            int LineType = 0;
            lineCount++;
            if (lineCount == 1)
                LineType = LINE_FIRST;
            boolean isLast = !it.hasNext();
            if (isLast)
                LineType |= LINE_LAST;

            float lineLeft = Float.NEGATIVE_INFINITY;
            float lineRight = Float.POSITIVE_INFINITY;

            // A lone line keeps characters between the left and right edges; the first of several
            // lines keeps those past the left edge, the last those before the right edge; middle
            // lines stay unbounded.
            if ((LineType & LINE_FIRST) != 0 && (LineType & LINE_LAST) != 0) {
                // the only one
                lineLeft = Math.min(in_rc.left, in_rc.right);
                lineRight = Math.max(in_rc.left, in_rc.right);
            } else if ((LineType & LINE_FIRST) != 0) {
                // the first Line select the begin area
                lineLeft = in_rc.left;
            } else if ((LineType & LINE_LAST) != 0) {
                // the last Line select end of area
                lineRight = in_rc.right;
            }

            mLineRect.setEmpty();
            mDrawRect.setEmpty();
            mLineText.delete(0, mLineText.length());
            
            Iterator charIt = ch.iterator();
            while (charIt.hasNext()) {
                CharRect ch2 = (CharRect) charIt.next();
                // Only characters overlapping the open interval are kept; one that just touches an
                // edge is dropped.
                if (ch2.right <= lineLeft
                    || ch2.left >= lineRight)
                    continue;

                // A character whose right edge passes the view width both raw and scaled is shrunk
                // in place to one unit wide, which edits the caller's CharRect.
                if (ch2.right > mWidth && ch2.right * scale > mWidth) {
                    ch2.right = ch2.left + 1;
                }

                mLineRect.union(ch2);
                mLineText.append(ch2.text);
            }// Line's element
            mLines.add(new RectF(mLineRect));

            if (!mLineRect.isEmpty()) {
                mSelectText.append(mLineText);

                // Scale physical page out of the actual page
                mDrawRect.set(mLineRect.left * scale + offset.x, mLineRect.top
                        * scale + offset.y, mLineRect.right
                        * scale + offset.x, mLineRect.bottom * scale
                        + offset.y);

                if (canvas != null)
                    canvas.drawRect(mDrawRect, mHLPaint);

                // Start points come from the first line that kept any character; each later
                // non-empty line overwrites the end point.
                if (!newStartPoint) {
                    mStartBase.set(mLineRect.left, mLineRect.bottom - 2);
                    mStartPoint.set(mLineRect.left, mLineRect.top);
                    newStartPoint = true;
                }

                mEndPoint.set(mLineRect.right, mLineRect.bottom - 1);
            }
            
        }
        
        if (mSelectText.length() > 0)
            return true;

        return false;
    }

    /**
     * Draw select highlight area
     */
    public final void drawHighlights(Canvas canvas, ArrayList objs, int selected) {
        // Each entry of objs is a list of Rect in page coordinates; the line at index selected
        // gets a second color, restored after each rect, and a selected value matching no index
        // paints everything alike.
        resetState();
        for (int liIndex = 0; liIndex < objs.size(); liIndex++) {
            List line = (List)objs.get(liIndex);
            for (int wdIndex = 0; wdIndex < line.size(); wdIndex++) {
                Rect wordrc = (Rect)line.get(wdIndex);
                if (liIndex != selected) {
                    mDrawRect.set(wordrc.left * scale + offset.x, wordrc.top * scale
                            + offset.y, wordrc.right * scale + offset.x,
                            wordrc.bottom * scale + offset.y);
                    canvas.drawRect(mDrawRect, mHLPaint);
                } else {
                    mDrawRect.set(wordrc.left * scale + offset.x, wordrc.top * scale
                            + offset.y, wordrc.right * scale + offset.x,
                            wordrc.bottom * scale + offset.y);
                    mHLPaint.setColor(0x70FFCF3B);
                    canvas.drawRect(mDrawRect, mHLPaint);
                    mHLPaint.setColor(0x4C136CE9);
                }
            }
        }
    }

    /**
     * Null keeps the previous selection; otherwise start and end become the image's top-left and
     * bottom-right corners.
     */
    public final void selectImageObject(ImageObject imageObj) {
        if (imageObj == null) {
            return;
        }
    	
        resetState();

        mStartPoint.set(imageObj.left, imageObj.top);
        mEndPoint.set(imageObj.right, imageObj.bottom);
    }

}
