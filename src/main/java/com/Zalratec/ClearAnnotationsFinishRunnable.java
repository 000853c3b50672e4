/*
 * Empties the page's in-memory annotation list after the owning clear task has removed the objects
 * from the document.
 */
package com.Zalratec;

final class ClearAnnotationsFinishRunnable implements Runnable {
	private ClearAnnotationsRunnable owner;

	ClearAnnotationsFinishRunnable(ClearAnnotationsRunnable owner) {
		this.owner = owner;
	}

	public final void run() {
		this.owner.page.getAnnotations().clear();
	}
}
