package com.Zalratec;

/**
 * Pushes the hit annotation into the annotation view for its page.
 */
final class AnnotationRefreshTask implements Runnable{

    private AnnotationResultTask task;

    AnnotationRefreshTask(AnnotationResultTask annotationResultTask) {
        this.task = annotationResultTask;
    }

    @Override
    public final void run() {
        this.task.reader.annotationView.showAnnotation(this.task.pageIndex, this.task.annotation);
    }
}
