/*
 * Stand-in for the RadaeePDF SDK's PDFVPage, which no registry serves: the one member this project
 * calls. The plain view stand-in loads no page content, so there is no Page to hand out.
 */
package com.radaee.view;

import com.radaee.pdf.Page;

public class PDFVPage {
	public Page GetPage() {
		return null;
	}
}
