/*
 * Runs after each layout pass to keep the editor within maxY and mirror its box into the bound
 * annotation. A box extending past maxY is moved up so its bottom sits on maxY. When margins,
 * width or measured height differ from the recorded bounds, the wrapped text is re-synced, bounds
 * and baseline go to the annotation, and the host is redrawn.
 */
package com.Zalratec.annotation2;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

final class EditLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private AnnotationEditText editor;

    EditLayoutListener(AnnotationEditText host) {
        editor = host;
    }

    @Override
    public final void onGlobalLayout() {
        if (editor.annotation == null) return;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) editor.getLayoutParams();
        int lm = layoutParams.leftMargin;
        int tm = layoutParams.topMargin;
        int w = layoutParams.width;
        int box_h = editor.getMeasuredHeight();

        // E.g. maxY 800, height 200 and top 650 move the top to 600.
        if (tm + box_h > editor.maxY) {
            layoutParams.width = w;
            layoutParams.leftMargin = lm;
            tm = editor.maxY - box_h;
            layoutParams.topMargin = tm;
            editor.setLayoutParams(layoutParams);
        }

        // No bounds recorded yet: update the caret position
        if (editor.bounds.left == 0 && editor.bounds.right == 0 && editor.bounds.top == 0 && editor.bounds.bottom == 0) {
            editor.updateSelectionY();
        }

        if (lm != editor.bounds.left ||
                tm != editor.bounds.top ||
                w != editor.bounds.width() ||
                box_h != editor.bounds.height()) {
            editor.syncLines(editor.getText().toString());
            editor.bounds = new Rect(lm, tm, lm + w, tm + box_h);

            RectF bounds = new RectF(editor.bounds);
            editor.annotation.setBounds(bounds);
            editor.annotation.setBaseLine(AnnotationEditText.getAscentOffset(editor.getPaint()));
            editor.host.invalidate();
        }
    }
}
