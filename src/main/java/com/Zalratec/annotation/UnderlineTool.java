package com.Zalratec.annotation;

/**
 * Reader type 7 matches the createTool case that builds this tool.
 */
public final class UnderlineTool extends QuadMarkupTool {
    @Override
    protected final int subtypeCode() {
        return 10;
    }

    @Override
    public final int getReaderType() {
        return 7;
    }
}
