/*
 * Reports a failed save. If a listener exists, it sends action 221 with saveresult set to failed,
 * then raises error 30001 with the error's message.
 */
package com.Zalratec;

import android.os.Bundle;

final class SaveFailedRunnable implements Runnable {

	private SaveDocumentTask owner;

	private Throwable error;

	SaveFailedRunnable(SaveDocumentTask owner, Throwable error) {
		this.owner = owner;
		this.error = error;
	}

	public final void run() {
		if (this.owner.reader.listener != null) {
			Bundle info = new Bundle();
			info.putString("saveresult", "failed");
			// The same Bundle is passed as both arguments.
			this.owner.reader.listener.callbackAction(221, info, info);
		}
		String msg = "saveErr: " + this.error.getMessage();
		this.owner.reader.notifyErrorWithCode(30001, msg);
	}
}
