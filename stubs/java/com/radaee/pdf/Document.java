/*
 * Stand-in for the RadaeePDF SDK's Document, which no registry serves: only the members this
 * project calls. It reads the real file through Apache PDFBox and keeps each page's text.
 */
package com.radaee.pdf;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;

public class Document {
	private String[] m_texts = new String[0];

	/**
	 * Returns 0 when the file is open, -1 for a wrong password and -2 when it can't be read as a PDF.
	 */
	public int Open(String path, String password) {
		try (PDDocument doc = Loader.loadPDF(new File(path), password)) {
			PDFTextStripper stripper = new PDFTextStripper();
			String[] texts = new String[doc.getNumberOfPages()];
			for (int i = 0; i < texts.length; i++) {
				stripper.setStartPage(i + 1);
				stripper.setEndPage(i + 1);
				texts[i] = stripper.getText(doc);
			}
			m_texts = texts;
			return 0;
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (IOException e) {
			return -2;
		}
	}

	public int GetPageCount() {
		return m_texts.length;
	}

	/** The text of a page (0-based), for the view stand-in's search. */
	public String GetPageText(int pageno) {
		return m_texts[pageno];
	}
}
