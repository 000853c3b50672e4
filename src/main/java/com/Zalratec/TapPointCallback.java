/*
 * Keeps a tap's coordinates and, on an empty tap, passes them to the reader's hitTestAnnotation.
 */
package com.Zalratec;

import com.Zalratec.annotation.TapCallback;

final class TapPointCallback implements TapCallback {
	private PDFScrollView owner;

	private float x, y;

	TapPointCallback(PDFScrollView owner, float x, float y) {
		this.owner = owner;
		this.x = x;
		this.y = y;
	}

	public final void onEmptyTap() {
		this.owner.reader.hitTestAnnotation(this.x, this.y);
	}
}
