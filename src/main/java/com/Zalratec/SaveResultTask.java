/*
 * Reports a successful save: the listener gets action 221 with "saveresult" set to "success" and,
 * when a name is given, "updatefile". Then pending pages may be cleared, pages are refreshed, and
 * a shown annotation view is cleared and redrawn.
 */
package com.Zalratec;

import android.os.Bundle;
import android.text.TextUtils;

final class SaveResultTask implements Runnable {

    private SaveDocumentTask task;
    private String fileName;

    SaveResultTask(SaveDocumentTask saveDocumentTask, String fileName) {
        this.task = saveDocumentTask;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        Bundle bundle = new Bundle();
        bundle.putString("saveresult", "success");
        if (!TextUtils.isEmpty(fileName)) {
            bundle.putString("updatefile", fileName);
        }
        if (task.reader.listener != null) {
            task.reader.listener.callbackAction(221, bundle, bundle);
        }
        // A missing key counts as true, so pending pages are cleared unless the request set
        // "clearRevert" to false.
        if (task.bundle.getBoolean("clearRevert", true)) {
            this.task.reader.codec.clearPendingPages();
        }
        PDFReader.refreshPages(this.task.reader);
        if (this.task.reader.isAnnotationViewShown()) {
            task.reader.annotationView.clear();
            task.reader.annotationView.invalidate();
        }
    }
}
