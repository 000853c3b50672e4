package com.Zalratec.e;

import android.graphics.RectF;

/**
 * Holds annotation style values as public fields with no checks.
 */
public final class AnnotStyle {
    public String author;
    public String contents;
    public RectF rect;
    public int color;
    public float lineWidth;
    public boolean bold;
    public boolean italic;
    public int angle;
    public int textSize;
}
