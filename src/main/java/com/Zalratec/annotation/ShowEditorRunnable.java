/*
 * Calls showEditor on the main thread; showAnnotation posts it for free-text annotations.
 */
package com.Zalratec.annotation;

/*package*/ final class ShowEditorRunnable implements Runnable {
    private AnnotationView annotationView;
    ShowEditorRunnable(AnnotationView view) {
        annotationView = view;
    }

    @Override
    public final void run() {
        annotationView.showEditor();
    }
}
