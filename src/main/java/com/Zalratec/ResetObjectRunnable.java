/*
 * After a rect update, refreshes the object's page tiles, then resets the offsets to 0 and scaleX
 * to 1.
 */
package com.Zalratec;

final class ResetObjectRunnable implements Runnable {
	private UpdateObjectRectRunnable owner;

	ResetObjectRunnable(UpdateObjectRectRunnable owner) {
		this.owner = owner;
	}

	public final void run() {
		this.owner.reader.pages[this.owner.info.pageIndex].refreshTiles();
		this.owner.info.offsetY = 0.0F;
		this.owner.info.offsetX = 0.0F;
		this.owner.info.scaleX = 1.0F;
	}
}
