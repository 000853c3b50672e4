/*
 * Refreshes the tiles of the rotated object's page on the main thread.
 */
package com.Zalratec;

final class RotateFinishRunnable implements Runnable {
	private RotateObjectRunnable owner;

	RotateFinishRunnable(RotateObjectRunnable owner) {
		this.owner = owner;
	}

	public final void run() {
		this.owner.reader.pages[this.owner.info.pageIndex].refreshTiles();
	}
}
