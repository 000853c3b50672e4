package com.Zalratec.annotation;

/**
 * Passed to PDFReader.addTextAnnotationAt by a tap that hit no overlay handle or body.
 */
public interface TapCallback {
    void onEmptyTap();
}
