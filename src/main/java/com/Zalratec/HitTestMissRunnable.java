/*
 * Reports an empty tap to the hit test's callback, if one was given.
 */
package com.Zalratec;

final class HitTestMissRunnable implements Runnable {
	private HitTestRunnable owner;

	HitTestMissRunnable(HitTestRunnable owner) {
		this.owner = owner;
	}

	public final void run() {
		if (this.owner.cb != null)
			this.owner.cb.onEmptyTap();
	}
}
