/*
 * Stand-in for the RadaeePDF SDK's PDFViewThumb, which no registry serves: only what this project's
 * PDFThumbView uses. A strip of plain page sheets with their numbers; the selected page is marked
 * and kept in view, and a tap on a page reports it.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

public class PDFViewThumb extends PDFView {
	public interface PDFThumbListener {
		void OnPageClicked(int pageno);
	}

	private PDFThumbListener m_thumb_listener;

	public PDFViewThumb(Context context) {
		super(context);
	}

	public void vSetThumbListener(PDFThumbListener listener) {
		m_thumb_listener = listener;
	}

	/** Marks a page as the selected one. */
	public void vSetSel(int pageno) {
		m_cur = pageno;
	}

	private float cellWidth() {
		return Math.max(m_h * 0.75f, 1);
	}

	/** How far the strip is scrolled so that the selected page stands in the middle. */
	private float offset() {
		float cell = cellWidth();
		float max = Math.max(0, m_doc.GetPageCount() * cell - m_w);
		return Math.min(max, Math.max(0, m_cur * cell + cell / 2 - m_w / 2f));
	}

	@Override
	public void vDraw(Canvas canvas) {
		canvas.drawColor(m_back);
		if (m_doc == null)
			return;
		float cell = cellWidth();
		float off = offset();
		m_paint.setTextSize(cell / 4);
		m_paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < m_doc.GetPageCount(); i++) {
			float left = i * cell - off;
			m_paint.setColor(i == m_cur ? Color.YELLOW : Color.WHITE);
			canvas.drawRect(left + 4, 4, left + cell - 4, m_h - 4, m_paint);
			m_paint.setColor(Color.BLACK);
			canvas.drawText(Integer.toString(i + 1), left + cell / 2, m_h / 2f, m_paint);
		}
	}

	@Override
	public boolean vTouchEvent(MotionEvent event) {
		if (m_doc != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
			int page = (int) ((event.getX() + offset()) / cellWidth());
			if (page < m_doc.GetPageCount()) {
				vSetSel(page);
				if (m_thumb_listener != null)
					m_thumb_listener.OnPageClicked(page);
			}
		}
		return true;
	}
}
