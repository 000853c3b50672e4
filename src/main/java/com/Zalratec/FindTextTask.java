/*
 * Searches each page for the query, keeping one hit list per page, and posts the lists, total and
 * starting hit to the main thread.
 */
package com.Zalratec;

import com.Zalratec.engine.CancelableTask;

import java.util.ArrayList;

final class FindTextTask extends CancelableTask {

	final PDFScrollView owner;

	private String query;

	FindTextTask(PDFScrollView owner, String query) {
		this.owner = owner;
		this.query = query;
	}

	public final void run() {
		ArrayList[] result = new ArrayList[this.owner.taskExecutor.pageCount];
		int hit = 0;
		int total = 0;
		for (int i = 0; i < this.owner.taskExecutor.pageCount && !isCancelled(); i++) {
			ArrayList<Integer> list = this.owner.taskExecutor.searchText(i, this.query);
			if (list == null) {
				result[i] = null;
				continue;
			}
			int size = list.size();
			result[i] = list;
			// The starting hit is the first hit on the current page, counted across earlier pages.
			// For example, with 2 and 3 hits and curPage 1, hit is 2.
			if (i == this.owner.curPage)
				hit = total;
			total += size;
		}
		// This keeps hit within range. With no hits at all it becomes -1, but then count is 0 and
		// the search is cleared.
		hit = Math.min(hit, total - 1);
		this.owner.taskExecutor.postToMain(new FindTextFinishRunnable(this, result, total, hit));
	}
}
