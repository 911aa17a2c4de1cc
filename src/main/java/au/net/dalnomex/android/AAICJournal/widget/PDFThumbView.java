/*
 * Wraps a PDFViewThumb in a plain View. open replaces any previous thumb and sizes it to the view.
 * Size changes, drawing and touches are forwarded to the thumb, and each of these does nothing
 * while no thumb is open. close releases the thumb and leaves the view inert until open runs
 * again.
 */
package au.net.dalnomex.android.AAICJournal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.PDFViewThumb;

/**
 * Strip of page thumbnails under the PDF viewer. Tapping a page reports it to the listener given
 * to open; goToPage marks the page the viewer shows.
 */
public class PDFThumbView extends View {

   private PDFViewThumb m_thumb = null;

   public PDFThumbView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public void open(Document doc, PDFViewThumb.PDFThumbListener listener) {

      // Releases any thumb from an earlier document before a new one replaces it.
      close();

      m_thumb = new PDFViewThumb(getContext());
      m_thumb.vOpen(doc, 4, Color.DKGRAY, null);
      m_thumb.vSetThumbListener(listener);
      // Before layout the width and height are 0; onSizeChanged resizes the thumb once real sizes
      // arrive.
      m_thumb.vResize(getWidth(), getHeight());
      invalidate();
   }

   public void goToPage(int pageno) {
      if (m_thumb != null) {
         // Ignored when nothing is open, so calling goToPage before open is harmless.
         m_thumb.vSetSel(pageno);
         invalidate();
      }
   }

   public void close() {
      if (m_thumb != null) {
         m_thumb.vClose();
         m_thumb = null;
      }
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      if (m_thumb != null) m_thumb.vResize(w, h);
   }

   @Override
   protected void onDraw(Canvas canvas) {
      if (m_thumb != null) m_thumb.vDraw(canvas);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      if (m_thumb == null) return false;
      // Redraws on every touch event, so a selection change made by the thumb shows at once.
      invalidate();
      return m_thumb.vTouchEvent(event);
   }
}
