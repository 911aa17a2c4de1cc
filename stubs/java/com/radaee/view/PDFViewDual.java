/*
 * Stand-in for the RadaeePDF SDK's PDFViewDual, which no registry serves: it shows pages as the plain
 * PDFView stand-in does.
 */
package com.radaee.view;

import android.content.Context;

public class PDFViewDual extends PDFView {
	public PDFViewDual(Context context) {
		super(context);
	}

	/** Kept for the caller; the plain stand-in shows one page at a time. */
	public void vSetLayoutPara(boolean[] verts, boolean[] horzs, boolean rtol) {
	}
}
