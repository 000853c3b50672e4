/*
 * Handles a tap that PDFReader.selectAnnotationAt reports as empty, using the point saved at
 * construction. If the reader still finds no annotation there, the image overlay and any
 * annotation selection are cleared, and in idle mode the annotation view is removed.
 */
package com.Zalratec.annotation;

final class EmptyAreaTapCallback implements TapCallback {
    private AnnotationView annotationView;

    private float downX;
    private float downY;

    EmptyAreaTapCallback(AnnotationView view, float x, float y) {
        annotationView = view;
        this.downX = x;
        this.downY = y;
    }

    @Override
    public final void onEmptyTap() {
        boolean hit = annotationView.pdfReader.hitTestAnnotation(downX, downY);
        if (!hit) {
            annotationView.selectedImageAnno = null;
            if (annotationView.currentAnno != null) {
                annotationView.deselectAll();
            }
            if (annotationView.pdfReader.isIdleMode()) {
                annotationView.pdfReader.removeAnnotationView();
            }
        }
    }
}
