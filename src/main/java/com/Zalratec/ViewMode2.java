package com.Zalratec;

/**
 * Interaction mode of PageView; Selecting blocks the double-tap reset.
 */
enum ViewMode2
{
    Viewing, Selecting, Drawing;
}
