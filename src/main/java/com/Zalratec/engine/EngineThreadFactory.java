/*
 * Names every thread it creates PDFEngineThread, so PdfEngineExecutor's worker can be told apart.
 */
package com.Zalratec.engine;

import java.util.concurrent.ThreadFactory;

final class EngineThreadFactory implements ThreadFactory {

    private PdfEngineExecutor owner;

    EngineThreadFactory(PdfEngineExecutor owner) {
        this.owner = owner;
    }

    @Override
    public final Thread newThread(Runnable r) {
        return new Thread(r, "PDFEngineThread");
    }
}
