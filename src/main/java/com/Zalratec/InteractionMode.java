/*
 * Lists PageListView's three interaction states; ordinal order is Viewing, Selecting, Drawing.
 */
package com.Zalratec;

/**
 * Interaction mode of PageListView; Selecting blocks the double-tap reset.
 */
enum InteractionMode
{
    Viewing, Selecting, Drawing;
}
