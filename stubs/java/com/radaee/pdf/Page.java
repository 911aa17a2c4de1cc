/*
 * Stand-in for the RadaeePDF SDK's Page, which no registry serves: only the members this project
 * calls. The plain view stand-in renders no page content, so no annotation is ever hit.
 */
package com.radaee.pdf;

public class Page {
	public static class Annotation {
		/** The page this link goes to, or -1. */
		public int GetDest() {
			return -1;
		}
	}

	public Annotation GetAnnotFromPoint(float x, float y) {
		return null;
	}
}
