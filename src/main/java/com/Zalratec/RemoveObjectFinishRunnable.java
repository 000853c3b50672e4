/*
 * On the main thread, removes the object from its page's list, redraws the page's tiles and marks
 * the document modified.
 */
package com.Zalratec;

final class RemoveObjectFinishRunnable implements Runnable {

	private RemoveObjectRunnable owner;

	RemoveObjectFinishRunnable(RemoveObjectRunnable owner) {
		this.owner = owner;
	}

	public final void run() {
		this.owner.page.getAnnotations().remove(this.owner.info);
		this.owner.page.refreshTiles();
		this.owner.reader.notifyModified();
	}
}
