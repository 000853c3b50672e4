/*
 * Deletes one annotation as a queued task: the page's annotations are loaded through the reader's
 * codec, the given annotation is deleted, and a refresh of that page is posted through
 * PDFReader.postPageRefresh.
 */
package com.Zalratec;

import com.tencent.pdfium.PDFAnnotation;

final class AnnotationDeleteTask implements Runnable {

    private PDFReader reader;
    private int pageIndex;
    private PDFAnnotation annotation;

    AnnotationDeleteTask(PDFReader pdfReader, int page, PDFAnnotation annotation) {
        this.reader = pdfReader;
        this.pageIndex = page;
        this.annotation = annotation;
    }

    @Override
    public final void run() {
        this.reader.codec.loadPageAnnotations(this.pageIndex);
        PDFAnnotation annotation = this.annotation;
        annotation.delete();
        PDFReader.postPageRefresh(this.reader, this.pageIndex);
    }
}
