/*
 * Plain holder of an annotation's text, color, bounds, tiling, visibility, angle and size.
 */
package com.Zalratec.e;

import android.graphics.RectF;

public final class AnnotStyle {
    public String text;
    public String tiledText;
    public RectF bounds;
    public int color;
    public float lineOffset;
    public boolean tiled;
    public boolean visible;
    public int angle;
    public int textSize;
}
