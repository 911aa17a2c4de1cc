/*
 * Hosts a page view from the radaee PDF library inside an Android View. open builds that view in
 * the layout chosen by Global.def_view, and setView rebuilds it in a given layout while keeping
 * the reading position. Drawing, scrolling, resizing and touches are passed to it, and its
 * callbacks report page changes and search results through OnPDFViewEventListener. A page jump or
 * scale requested before the view has a size is held in m_goto_pageno or m_scale and applied in
 * onSizeChanged. find, findNext and setScale need open to have been called first.
 */
package au.net.dalnomex.android.AAICJournal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Ink;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewCurl;
import com.radaee.view.PDFViewDual;
import com.radaee.view.PDFViewHorz;
import com.radaee.view.PDFViewReflow;
import com.radaee.view.PDFViewVert;

public class PDFViewer extends View implements PDFView.PDFViewListener {

   /**
    * Kept so setView can rebuild the view on the same document; close only drops this reference.
    */
   private Document m_doc = null;
   private PDFView m_view = null;
   private Ink m_ink;
   /**
    * A page jump waiting for the view to get a size; -1 means none is pending.
    */
   private int m_goto_pageno = -1;
   /**
    * A scale waiting for the view to get a size; a negative value means none is pending.
    */
   private float m_scale = -1.0f;

   public interface OnPDFViewEventListener {

      public void OnPageChanged(int pageNo);

      public void OnFound(boolean bFound);
   }

   private OnPDFViewEventListener listener;

   public void setOnPDFViewEventListener(OnPDFViewEventListener listener) {
      this.listener = listener;
   }

   public PDFViewer(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public void open(Document doc) {

      // Any previous view is released before the new one is built.
      close();
      m_doc = doc;

      int back_color = Color.LTGRAY;

      switch (Global.def_view) {

         case 1: { // horizontal

            PDFViewHorz view = new PDFViewHorz(getContext());
            view.vSetDirection(false);
            m_view = view;

            break;
         }

         case 2: { // page curl

            m_view = new PDFViewCurl(getContext());
            back_color = Color.WHITE;

            break;
         }

         case 3: { // dual pages

            PDFViewDual view = new PDFViewDual(getContext());
            // One flag per page, all false; case 4 and 6 pass no array instead.
            boolean layouts[] = new boolean[m_doc.GetPageCount()];

            for (int cur = 0; cur < layouts.length; cur++) {
               layouts[cur] = false;
            }

            view.vSetLayoutPara(null, layouts, false);
            m_view = view;

            break;
         }

         case 4:
         case 6: {

            PDFViewDual view = new PDFViewDual(getContext());
            view.vSetLayoutPara(null, null, false);
            m_view = view;

            break;
         }

         case 5: { // reflow

            PDFViewReflow view = new PDFViewReflow(getContext());
            m_view = view;

            break;
         }

         default: { // vertical

            PDFViewVert view = new PDFViewVert(getContext());
            view.vSetPageAlign(1);
            m_view = view;

            break;
         }
      }

      // The view is attached with this object as its listener so the OnPDF callbacks below arrive;
      // before layout the size passed is 0 by 0, which is why goToPage and setScale defer.
      m_view.vOpen(m_doc, 4, back_color, this);
      m_view.vResize(getWidth(), getHeight());
   }

   public void close() {

      // cancel only invalidates, forcing a redraw.
      cancel();

      if (m_ink != null) {
         m_ink.Destroy();
         m_ink = null;
      }
      if (m_view != null) {
         m_view.vClose();
         m_view = null;
      }
      if (m_doc != null) {
         m_doc = null;
      }
   }

   public void cancel() {
      invalidate();
   }

   /**
    * The query is set up first and vFind(1) runs the search; the outcome comes back through
    * OnPDFFound, and findNext passes its argument straight to vFind.
    */
   public void find(String text, boolean b_case, boolean b_whole) {
      m_view.vFindStart(text, b_case, b_whole);
      m_view.vFind(1);
   }

   public void findNext(int next) {
      m_view.vFind(next);
   }

   @Override
   public void computeScroll() {
      if (m_view != null) m_view.vComputeScroll();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      if (m_view != null) m_view.vDraw(canvas);
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {

      super.onSizeChanged(w, h, oldw, oldh);

      if (m_view != null) {

         // The position under the centre is taken before resizing and restored after it, so the
         // same content stays centred; a pending page jump takes precedence over it.
         PDFView.PDFPos pos = m_view.vGetPos(w / 2, h / 2);
         m_view.vResize(w, h);
         m_view.vSetScale(0, 0, 0);

         if (m_goto_pageno >= 0) {

            m_view.vGotoPage(m_goto_pageno);
            m_goto_pageno = -1;

         } else if (pos != null) {
            m_view.vSetPos(pos, w / 2, h / 2);
         }

         // A scale requested before layout, e.g. setScale(2) while the size was 0, is applied here
         // once and then cleared.
         if (m_scale >= 0) {
            m_view.vSetScale(m_scale, 0, 0);
            m_scale = -1;
         }
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {

      if (m_view == null) {
         return false;
      } else {
         // Returning the library's result tells Android whether the event was consumed.
         return m_view.vTouchEvent(event);
      }
   }

   public void setScale(float scale) {

      // The scale is applied only once both window sides are non-zero; otherwise it waits for
      // onSizeChanged.
      if (m_view.vGetWinH() > 0 && m_view.vGetWinW() > 0) {
         m_view.vSetScale(scale, 0, 0);
      } else {
         m_scale = scale;
      }
   }

   public void goToPage(int pageno) {
      // With no open view the request is ignored rather than stored.
      if (m_view != null) {

         if (m_view.vGetWinH() > 0 && m_view.vGetWinW() > 0) {
            m_view.vGotoPage(pageno);
            this.invalidate();
         } else {
            m_goto_pageno = pageno;
         }
      }
   }

   public Document getDoc() {
      return m_doc;
   }

   /**
    * Uses the same layout choices as open, but takes the mode from the argument instead of
    * Global.def_view.
    */
   public void setView(int view) {

      Document doc = m_doc;
      // The reading position is taken from the view in use, before it is replaced
      PDFView.PDFPos pos = m_view == null ? null : m_view.vGetPos(0, 0);
      close();
      m_doc = doc;

      int back_color = Color.LTGRAY;

      switch (view) {
         case 1: { // horizontal

            PDFViewHorz view_h = new PDFViewHorz(getContext());
            view_h.vSetDirection(false);
            m_view = view_h;

            break;
         }

         case 2: { // page curl

            m_view = new PDFViewCurl(getContext());
            back_color = Color.WHITE;

            break;
         }

         case 3: { // dual pages

            PDFViewDual view3 = new PDFViewDual(getContext());

            boolean layouts[] = new boolean[m_doc.GetPageCount()];

            for (int cur = 0; cur < layouts.length; cur++) {
               layouts[cur] = false;
            }

            view3.vSetLayoutPara(null, layouts, false);

            m_view = view3;

            break;
         }

         case 4:
         case 6: {

            PDFViewDual view2 = new PDFViewDual(getContext());
            view2.vSetLayoutPara(null, null, false);
            m_view = view2;

            break;
         }

         case 5: { // reflow

            PDFViewReflow view1 = new PDFViewReflow(getContext());
            m_view = view1;

            break;
         }

         default: { // vertical

            PDFViewVert view0 = new PDFViewVert(getContext());
            view0.vSetPageAlign(1);
            m_view = view0;

            break;
         }
      }

      m_view.vOpen(m_doc, 4, back_color, this);
      m_view.vResize(getWidth(), getHeight());

      // A pending page jump wins over the saved position; otherwise the old top-left position is
      // restored at the top left.
      if (m_goto_pageno >= 0) {

         m_view.vGotoPage(m_goto_pageno);
         m_goto_pageno = -1;

      } else if (pos != null) {
         m_view.vSetPos(pos, 0, 0);
      }

      this.invalidate();
   }

   public void OnPDFPageChanged(int pageNo) {
      // Negative page numbers are not forwarded to the listener.
      if (listener != null && pageNo >= 0) {
         listener.OnPageChanged(pageNo);
      }
   }

   public void OnPDFPageDisplayed(Canvas canvas, PDFVPage pvpage) {
   }

   public boolean OnPDFSingleTapped(float x, float y) {

      // Tap coordinates are truncated to whole pixels for the lookup.
      PDFView.PDFPos pos = m_view.vGetPos((int) x, (int) y);
      // A tap outside every page has no position
      if (pos == null) return true;
      PDFVPage vPage = m_view.vGetPage(pos.pageno);
      Page page = vPage.GetPage();
      // A page with no loaded Page object yields no annotation, so the tap does nothing.
      Page.Annotation annotation = (page == null ? null : page.GetAnnotFromPoint(pos.x, pos.y));

      if (annotation != null) {

         int dest = annotation.GetDest();

         // Only annotations with a non-negative destination jump; any others are ignored.
         if (dest >= 0) {
            m_view.vGotoPage(dest);
         }
      }

      // The tap is always reported as handled.
      return true;
   }

   public boolean OnPDFDoubleTapped(float x, float y) {

      // Each double tap adds Global.zoomStep to the current scale, zooming about the tap point.
      m_view.vSetScale(m_view.vGetScale() + Global.zoomStep, x, y);

      return true;
   }

   public void OnPDFLongPressed(float x, float y) {
   }

   public void OnPDFShowPressed(float x, float y) {
   }

   public void OnPDFFound(boolean bFound) {
      if (listener != null) {
         listener.OnFound(bFound);
      }
   }

   public void OnPDFSelecting(Canvas canvas, int[] ranges, int[] quads) {
   }

   public void OnPDFSelectEnd() {
   }

   public void OnPDFInvalidate(boolean imme) {
      // postInvalidate lets the library request a redraw from any thread; the imme flag is not
      // used.
      this.postInvalidate();
   }
}
