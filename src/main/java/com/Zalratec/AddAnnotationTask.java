/*
 * Packages an annotation add as a Runnable so it can be handed to an executor; all three calls go
 * through reader.codec and the static PDFReader.postPageRefresh, and nothing is kept between runs.
 */
package com.Zalratec;

import com.Zalratec.annotation.AnnotationTool;

/**
 * Adds the tool's annotation to a page. The page's annotations are loaded first, then the
 * annotation is added, then the page is refreshed.
 */
final class AddAnnotationTask implements Runnable {

    private PDFReader reader;
    private int pageIndex;
    private AnnotationTool edit;

    AddAnnotationTask(PDFReader pdfReader, int page, AnnotationTool annotationEdit) {
        this.reader = pdfReader;
        this.pageIndex = page;
        this.edit = annotationEdit;
    }

    @Override
    public final void run() {
        this.reader.codec.loadPageAnnotations(this.pageIndex);
        this.reader.codec.addAnnotation(this.pageIndex, this.edit);
        PDFReader.postPageRefresh(this.reader, this.pageIndex);
    }
}
