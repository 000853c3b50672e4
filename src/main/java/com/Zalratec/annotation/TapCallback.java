package com.Zalratec.annotation;

/**
 * Passed to PDFReader.selectAnnotationAt by a tap that hit no overlay handle or body.
 */
public interface TapCallback {
    void onEmptyTap();
}
