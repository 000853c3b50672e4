/*
 * Holds a rectangle as left, top, right and bottom, and when run asks the scroll view to load text
 * boxes for it.
 */
package com.Zalratec;

final class ViewportRunnable implements Runnable {

	private PDFScrollView owner;

	private float left, top, right, bottom;

	ViewportRunnable(PDFScrollView owner, float left, float top, float right, float bottom) {
		this.owner = owner;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public final void run() {
		this.owner.loadTextBoxes(this.left, this.top, this.right, this.bottom);
	}
}
