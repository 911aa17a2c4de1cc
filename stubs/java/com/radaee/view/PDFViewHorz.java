/*
 * Stand-in for the RadaeePDF SDK's PDFViewHorz, which no registry serves: it shows pages as the plain
 * PDFView stand-in does.
 */
package com.radaee.view;

import android.content.Context;

public class PDFViewHorz extends PDFView {
	public PDFViewHorz(Context context) {
		super(context);
	}

	/** Kept for the caller; the plain stand-in turns pages by swipes either way. */
	public void vSetDirection(boolean rtol) {
	}
}
