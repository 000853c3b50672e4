/*
 * Mutable holder for the selected item: SelectionOverlay reads and writes its page, page-space
 * bounds, move offsets, scale, size and rotation.
 */
package com.Zalratec.d;

import android.graphics.RectF;

public final class SelectionState {
    public String name;
    public int pageIndex = -1;
    public long annotId;
    public RectF bounds;
    public float offsetX = 0f;
    public float offsetY = 0f;
    public float scaleX = 1f; //图片或者控件的缩放
    public float baseScale;

    public String imagePath;
    public int origWidth;
    public int origHeight;
    public int angle;
    public boolean rotatable;
}
