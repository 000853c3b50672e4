package com.Zalratec;

import java.util.Set;

final class RefreshPagesRunnable implements Runnable {
	private ReloadRunnable owner;

	RefreshPagesRunnable(ReloadRunnable owner) {
		this.owner = owner;
	}

	public final void run() {
		// Pending pages are refreshed only while the document is ready. The view is invalidated
		// either way.
		if (this.owner.reader.documentReady) {
			Set<Integer> pendingPages = this.owner.reader.codec.getPendingPages();
			for (Integer pageIndex : pendingPages) {
				this.owner.reader.pages[pageIndex].refreshTiles();
			}
		}
		if (this.owner.reader.pageView != null)
			this.owner.reader.pageView.invalidate();
	}
}
