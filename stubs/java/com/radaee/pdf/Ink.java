/*
 * Stand-in for the RadaeePDF SDK's Ink, which no registry serves: the one member this project calls.
 */
package com.radaee.pdf;

public class Ink {
	public void Destroy() {
	}
}
