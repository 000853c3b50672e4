/*
 * Callback receiving an int status, one of the four codes declared here.
 */
package com.tencent.pdfium;

public interface IProgressiveCallback {
    static final int STATUS_READY = 0;
    static final int STATUS_TOBECONTINUED = 1;
    static final int STATUS_DONE = 2;
    static final int STATUS_FAILED = 3;

    void onProgressive(int status);
}
