package com.Zalratec;

/**
 * Pushes the saved annotation into the annotation view for its page.
 */
final class AnnotationRefreshTask implements Runnable{

    private AnnotationSaveTask task;

    AnnotationRefreshTask(AnnotationSaveTask annotationSaveTask) {
        this.task = annotationSaveTask;
    }

    @Override
    public final void run() {
        this.task.reader.annotationView.showAnnotation(this.task.pageIndex, this.task.annotation);
    }
}
