/*
 * Checked exception carrying only a message, so code calling openDocument must catch or declare
 * it.
 */
package com.tencent.pdfium;

/**
 * Thrown by the native openDocument when a document needs a password and none, or a wrong one,
 * was given.
 */
public class PDFPasswordException extends Exception {
    public PDFPasswordException(String message) {
        super(message);
    }
}
