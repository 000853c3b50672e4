package com.Zalratec;

final class OpenFileTask implements Runnable {

    private PDFReader reader;
    private String fileName;

    OpenFileTask(PDFReader pdfReader, String fileName) {
        this.reader = pdfReader;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        this.reader.codec.openDocument(this.reader.password, this.fileName);
        // A non-zero docPtr means the document opened.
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
