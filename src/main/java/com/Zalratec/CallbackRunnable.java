/*
 * Passes the stored Bundle to the reader's listener as callback action 508, with null as the
 * second argument.
 */
package com.Zalratec;

import android.os.Bundle;

final class CallbackRunnable implements Runnable {

	private PDFReader reader;

	private Bundle extras;

	CallbackRunnable(PDFReader reader, Bundle extras) {
		this.reader = reader;
		this.extras = extras;
	}

	public final void run() {
		this.reader.listener.callbackAction(508, null, this.extras);
	}
}
