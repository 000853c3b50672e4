/*
 * Opens the PDF at the given path through the reader's codec: a non-zero docPtr means success and
 * runs onDocumentOpened; otherwise, if a password is needed, notifyEncrypted is called.
 */
package com.Zalratec;

final class OpenBookTask implements Runnable {

    private PDFReader reader;
    private String path;
    private String bookHash;

    OpenBookTask(PDFReader pdfReader, String path, String bookHash) {
        this.reader = pdfReader;
        this.path = path;
        this.bookHash = bookHash;
    }

    @Override
    public final void run() {
        this.reader.documentReady = false;
        // Text after the last '/', e.g. "/sdcard/a/b.pdf" gives "b.pdf"; a path with no slash is
        // kept whole.
        this.reader.defaultPath = this.path.substring(this.path.lastIndexOf('/') + 1, this.path.length());
        // SaveDocumentTask compares destfile against bookPath to detect saving over the open file.
        this.reader.bookPath = this.path;
        this.reader.codec.openDocument( this.path);
        if (this.reader.codec.docPtr != 0) {
            PDFReader.onDocumentOpened(this.reader);
            return;
        }
        if (this.reader.codec.isPasswordRequired()) {
            PDFReader.notifyEncrypted(reader);
        }
    }
}
