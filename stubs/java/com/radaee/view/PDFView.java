/*
 * Stand-in for the RadaeePDF SDK's PDFView, which no registry serves: only the members this project
 * calls. Page changes and text search are real (search runs over the text PDFBox read); drawing is
 * a plain stand-in for the renderer: the current page as a sheet with its number.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.radaee.pdf.Document;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView {
	public interface PDFViewListener {
		void OnPDFPageChanged(int pageno);
		void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage);
		boolean OnPDFSingleTapped(float x, float y);
		boolean OnPDFDoubleTapped(float x, float y);
		void OnPDFLongPressed(float x, float y);
		void OnPDFShowPressed(float x, float y);
		void OnPDFFound(boolean found);
		void OnPDFSelecting(Canvas canvas, int[] rect1, int[] rect2);
		void OnPDFSelectEnd();
		void OnPDFInvalidate(boolean post);
	}

	public static class PDFPos {
		public int pageno;
		public float x;
		public float y;
	}

	protected Document m_doc;
	protected PDFViewListener m_listener;
	protected int m_w;
	protected int m_h;
	protected int m_back = Color.LTGRAY;
	protected int m_cur = 0;
	protected final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float m_scale = 1;
	private float m_down_x;
	private float m_down_y;
	/** The page of each match of the last vFindStart, in reading order. */
	private List<Integer> m_found;
	private int m_found_cur;

	public PDFView(Context context) {
	}

	public void vOpen(Document doc, int page_gap, int back_color, PDFViewListener listener) {
		m_doc = doc;
		m_back = back_color;
		m_listener = listener;
		m_cur = 0;
	}

	public void vClose() {
		m_doc = null;
		m_listener = null;
		m_found = null;
	}

	public void vResize(int w, int h) {
		m_w = w;
		m_h = h;
	}

	public int vGetWinW() {
		return m_w;
	}

	public int vGetWinH() {
		return m_h;
	}

	/** The page under the point (always the current page here) and the point's place on it. */
	public PDFPos vGetPos(int x, int y) {
		if (m_doc == null || m_doc.GetPageCount() == 0)
			return null;
		PDFPos pos = new PDFPos();
		pos.pageno = m_cur;
		pos.x = x / m_scale;
		pos.y = y / m_scale;
		return pos;
	}

	public void vSetPos(PDFPos pos, int x, int y) {
		vGotoPage(pos.pageno);
	}

	/** A scale of 0 or less fits the page to the window. */
	public void vSetScale(float scale, float fx, float fy) {
		m_scale = scale > 0 ? scale : 1;
		invalidate();
	}

	public float vGetScale() {
		return m_scale;
	}

	public void vGotoPage(int pageno) {
		if (m_doc == null || pageno < 0 || pageno >= m_doc.GetPageCount())
			return;
		m_cur = pageno;
		if (m_listener != null)
			m_listener.OnPDFPageChanged(pageno);
		invalidate();
	}

	public void vFindStart(String key, boolean match_case, boolean whole_word) {
		String regex = Pattern.quote(key);
		if (whole_word)
			regex = "\\b" + regex + "\\b";
		Pattern pattern = Pattern.compile(regex, match_case ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		m_found = new ArrayList<Integer>();
		for (int i = 0; m_doc != null && i < m_doc.GetPageCount(); i++) {
			Matcher m = pattern.matcher(m_doc.GetPageText(i));
			while (m.find())
				m_found.add(i);
		}
		m_found_cur = -1;
	}

	/**
	 * Goes to the next match (dir 1) or the previous one (dir -1); the first step after vFindStart
	 * starts from the current page. Reports OnPDFFound(false) when there is no further match.
	 */
	public void vFind(int dir) {
		if (m_found == null)
			return;
		int next = m_found_cur + dir;
		if (m_found_cur < 0) {
			next = dir > 0 ? 0 : m_found.size() - 1;
			while (next >= 0 && next < m_found.size() && (m_found.get(next) - m_cur) * dir < 0)
				next += dir;
		}
		boolean found = next >= 0 && next < m_found.size();
		if (found) {
			m_found_cur = next;
			vGotoPage(m_found.get(next));
		}
		if (m_listener != null)
			m_listener.OnPDFFound(found);
	}

	public void vComputeScroll() {
	}

	public void vDraw(Canvas canvas) {
		canvas.drawColor(m_back);
		if (m_doc == null || m_doc.GetPageCount() == 0)
			return;
		float h = Math.min(m_h, m_w * 1.414f) * 0.9f * m_scale;
		float left = (m_w - h / 1.414f) / 2;
		float top = (m_h - h) / 2;
		m_paint.setColor(Color.WHITE);
		canvas.drawRect(left, top, m_w - left, m_h - top, m_paint);
		m_paint.setColor(Color.BLACK);
		m_paint.setTextSize(h / 20);
		m_paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText((m_cur + 1) + " / " + m_doc.GetPageCount(), m_w / 2f, m_h / 2f, m_paint);
	}

	/** A tap reports OnPDFSingleTapped; a swipe turns to the next or previous page. */
	public boolean vTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			m_down_x = event.getX();
			m_down_y = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - m_down_x;
			float dy = event.getY() - m_down_y;
			float d = Math.abs(dx) > Math.abs(dy) ? dx : dy;
			if (Math.abs(d) < 24) {
				if (m_listener != null)
					m_listener.OnPDFSingleTapped(event.getX(), event.getY());
			} else
				vGotoPage(m_cur + (d < 0 ? 1 : -1));
		}
		return true;
	}

	public PDFVPage vGetPage(int pageno) {
		return new PDFVPage();
	}

	protected void invalidate() {
		if (m_listener != null)
			m_listener.OnPDFInvalidate(false);
	}
}
