/*
 * Runnable carrying a reader, page index and PDF annotation; its package-private final fields let
 * the AnnotationRefreshTask it creates read all three.
 */
package com.Zalratec;

import com.tencent.pdfium.PDFAnnotation;

/**
 * Shows the annotation view first, then hands the annotation update to the codec's execute.
 */
final class AnnotationResultTask implements Runnable{


    final PDFReader reader;
    final int pageIndex;
    final PDFAnnotation annotation;

    AnnotationResultTask(PDFReader pdfReader, int page, PDFAnnotation pdfAnnotation) {
        this.reader = pdfReader;
        this.pageIndex = page;
        this.annotation = pdfAnnotation;
    }

    @Override
    public final void run() {
        this.reader.showAnnotationView();
        // The task passes itself, so the refresh task reads this task's fields.
        this.reader.codec.execute(new AnnotationRefreshTask(this));
    }

}
