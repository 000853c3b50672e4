package com.Zalratec.annotation;

/**
 * Reader type 8 matches the createTool case that builds this tool.
 */
public final class StrikeoutTool extends QuadMarkupTool {
    @Override
    protected final int subtypeCode() {
        return 12;
    }

    @Override
    public final int getReaderType() {
        return 8;
    }
}
