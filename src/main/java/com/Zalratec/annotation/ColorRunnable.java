/*
 * Applies a color to the current annotation and saves it through the reader. Then it posts a
 * ColorSaveRunnable to the main thread, which records the color under the annotation's reader
 * type.
 */
package com.Zalratec.annotation;

/*package*/ final class ColorRunnable implements Runnable {
    final int color;
    private AnnotationView annotationView;
    
    ColorRunnable(AnnotationView view, int color) {
        annotationView = view;
        this.color = color;
    }

    @Override
    public final void run() {
        // With no current annotation nothing is saved or recorded.
        if (annotationView.currentAnno == null) {
            return;
        }
        annotationView.currentAnno.setColor(color);
        final int type = annotationView.currentAnno.getReaderType();
        annotationView.pdfReader.updateAnnotation(annotationView.currentAnno);
        annotationView.uiExecutor.postToMain(new ColorSaveRunnable(this, type));
    }
}
