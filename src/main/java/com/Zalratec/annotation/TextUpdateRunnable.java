/*
 * Applies a text style change on the main thread, but only while a text annotation is current and
 * the editor is visible; otherwise the change is dropped without being stored.
 */
package com.Zalratec.annotation;

import android.view.View;

import com.Zalratec.annotation2.TextAnnotationEditor;

/*package*/ final class TextUpdateRunnable implements Runnable {
    private AnnotationView annotationView;
    private int type;
    private String text;
    
    TextUpdateRunnable(AnnotationView view, int type, String text) {
        this.annotationView = view;
        this.type = type;
        this.text = text;
    }

    @Override
    public final void run() {
        if (annotationView.currentAnno instanceof TextAnnotationEditor) {
            if (annotationView.editorView.getVisibility() == View.VISIBLE) {
                annotationView.editorView.applyStyle(type, text);
            }
        }
    }
}
