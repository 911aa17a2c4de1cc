/*
 * Stand-in for the RadaeePDF SDK's PDFViewCurl, which no registry serves: it shows pages as the plain
 * PDFView stand-in does.
 */
package com.radaee.view;

import android.content.Context;

public class PDFViewCurl extends PDFView {
	public PDFViewCurl(Context context) {
		super(context);
	}
}
