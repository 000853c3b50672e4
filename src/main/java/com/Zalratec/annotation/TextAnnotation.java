package com.Zalratec.annotation;

/**
 * Returns the same code 9 that HighlightAnnotation uses as its subtype.
 */
public final class TextAnnotation extends QuadMarkupTool {
    @Override
    protected final int subtypeCode() {
        return 9;
    }

    @Override
    public final int getReaderType() {
        return 3;
    }
}
