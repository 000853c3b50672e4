/*
 * Holds int constants for view modes, with 1 meaning not selecting and 2 meaning selecting.
 */
package com.Zalratec;

final class ViewMode {
	public static final int NOT_SELECTING = 1;

	public static final int SELECTING = 2;

	private static int MODE_THREE = 3;

	private static final int[] modeValues = new int[]{1, 2, 3};

	protected ViewMode() {
	}
}
