/*
 * Stand-in for the RadaeePDF SDK's PDFViewVert, which no registry serves: it shows pages as the plain
 * PDFView stand-in does.
 */
package com.radaee.view;

import android.content.Context;

public class PDFViewVert extends PDFView {
	public PDFViewVert(Context context) {
		super(context);
	}

	/** Kept for the caller; the plain stand-in centres every page. */
	public void vSetPageAlign(int align) {
	}
}
