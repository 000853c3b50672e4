/*
 * Applies an AnnotationTool's edited properties as a queued task: the page's annotations are
 * loaded through the codec, the edit is applied, then a refresh of that page is posted.
 */
package com.Zalratec;

import com.Zalratec.annotation.AnnotationTool;

final class AnnotationModifyTask implements Runnable{

    private PDFReader reader;
    private int pageIndex;
    private AnnotationTool edit;

    AnnotationModifyTask(PDFReader pdfReader, int page, AnnotationTool annotationEdit) {
        this.reader = pdfReader;
        this.pageIndex = page;
        this.edit = annotationEdit;
    }

    @Override
    public final void run() {
        this.reader.codec.loadPageAnnotations(this.pageIndex);
        this.edit.applyProperties();
        PDFReader.postPageRefresh(this.reader, this.pageIndex);
    }
}
