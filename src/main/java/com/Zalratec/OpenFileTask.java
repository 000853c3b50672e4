/*
 * Retries opening the reader's current document with a user-supplied password; on success it runs
 * onDocumentOpened and then reports a positive password result.
 */
package com.Zalratec;

final class OpenFileTask implements Runnable {

    private PDFReader reader;
    private String password;

    OpenFileTask(PDFReader pdfReader, String password) {
        this.reader = pdfReader;
        this.password = password;
    }

    @Override
    public final void run() {
        // bookPath is the path OpenBookTask stored on the first attempt.
        this.reader.codec.openDocument(this.reader.bookPath, this.password);
        if (this.reader.codec.docPtr != 0) {
            PDFReader.onDocumentOpened(reader);
            PDFReader.notifyPasswordResult(reader, true);
            return;
        }
        // A required password ends with notifyPasswordResult(false); any other failure is reported as error
        // 30003.
        if (this.reader.codec.isPasswordRequired()) {
            PDFReader.notifyPasswordResult(reader, false);
        } else {
            this.reader.notifyErrorCode(30003, "call codec->OpenFile failed.");
        }
    }
}
