/*
 * Hides the soft keyboard and then the text editor child; dismissEditor posts it to the main
 * thread after the free text is saved.
 */
package com.Zalratec.annotation;

import android.view.View;

/*package*/ final class HideEditorRunnable implements Runnable {
    private AnnotationView annotationView;
    HideEditorRunnable(AnnotationView view) {
        annotationView = view;
    }

    @Override
    public final void run() {
        annotationView.editorView.hideKeyboard();
        annotationView.editorView.setVisibility(View.GONE);
    }
}
