/*
 * Applies a finished text search on the main thread. A null or empty result clears the search.
 * Otherwise it installs the per-page hit lists, the current hit and the total, notifies the
 * reader, moves to the hit and redraws.
 */
package com.Zalratec;

import java.util.ArrayList;

final class FindTextFinishRunnable implements Runnable {
	private FindTextTask owner;

	private ArrayList[] lists;

	private int count;

	private int index;

	FindTextFinishRunnable(FindTextTask owner, ArrayList[] lists, int count, int index) {
		this.owner = owner;
		this.lists = lists;
		this.count = count;
		this.index = index;
	}

	public final void run() {
		// A search cancelled by a newer one or by clearSearch leaves the current state alone.
		if (this.owner.isCancelled()) {
			return;
		}
		if (this.lists == null || this.count == 0) {
			this.owner.owner.clearSearch();
			return;
		}
		this.owner.owner.searchResults = this.lists;
		this.owner.owner.curHit = this.index;
		this.owner.owner.hitCount = this.count;
		this.owner.owner.reader.notifyFindResult(this.index, this.count);
		this.owner.owner.focusHit();
		this.owner.owner.invalidate();
		// This is cleared last, so the view stops treating this task as its running search only
		// after the results are in place.
		this.owner.owner.searchTask = null;
	}
}
