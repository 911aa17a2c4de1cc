/*
 * Stand-in for the RadaeePDF SDK's PDFViewReflow, which no registry serves: it shows pages as the plain
 * PDFView stand-in does.
 */
package com.radaee.view;

import android.content.Context;

public class PDFViewReflow extends PDFView {
	public PDFViewReflow(Context context) {
		super(context);
	}
}
