/*
 * Follows the same flow as ColorRunnable, for stroke width. The added postInvalidate, which can be
 * called from any thread, redraws the new width before the annotation is saved and the width is
 * recorded on the main thread.
 */
package com.Zalratec.annotation;

/*package*/ final class StrokeWidthRunnable implements Runnable {
    final float width;
    private AnnotationView annotationView;
    
    StrokeWidthRunnable(AnnotationView view, float width) {
        annotationView = view;
        this.width = width;
    }

    @Override
    public final void run() {
        if (annotationView.currentAnno == null) {
            return;
        }
        annotationView.currentAnno.setStrokeWidth(width);
        annotationView.postInvalidate();
        final int type = annotationView.currentAnno.getReaderType();
        annotationView.pdfReader.updateAnnotation(annotationView.currentAnno);
        annotationView.uiExecutor.postToMain(new StrokeWidthSaveRunnable(this, type));
    }
}
