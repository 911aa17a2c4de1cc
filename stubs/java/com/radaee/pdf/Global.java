/*
 * Stand-in for the RadaeePDF SDK's Global settings, which no registry serves: only the members this
 * project calls. There is no native library to load and no temporary file is made.
 */
package com.radaee.pdf;

import android.app.Activity;

public class Global {
	/** View mode PDFViewer opens: 0 vertical, 1 horizontal, 2 curl, 3, 4 and 6 dual, 5 reflow. */
	public static int def_view = 0;
	/** Scale added by a double tap. */
	public static float zoomStep = 1;

	public static boolean Init(Activity act) {
		return true;
	}

	public static void RemoveTmp() {
	}
}
