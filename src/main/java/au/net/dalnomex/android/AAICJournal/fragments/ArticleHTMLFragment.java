/*
 * Shows one article as a generated HTML page in a WebView and lets the user mark it as a favourite
 * from the options menu. onCreateView reads the submission id, loads the article through
 * DataFactory and sets up the WebView. Both must exist before onActivityCreated builds the page
 * from the article fields, a raw stylesheet and the reference rows, and then loads it. Reference
 * links open a ReferencesFragment in place of this one. The isFavourite field mirrors the stored
 * flag and decides the menu icon, and each toggle updates the store and the field together.
 */
package au.net.dalnomex.android.AAICJournal.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import au.net.dalnomex.android.AAICJournal.AAICJournal;
import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.SingleFrameActivity;
import au.net.dalnomex.android.AAICJournal.data.DataFactory;
import au.net.dalnomex.android.AAICJournal.data.objects.ArticleInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.ByteArrayBuffer;

public class ArticleHTMLFragment extends Fragment {
    private FrameLayout progress;
    private WebView webView;
    private int submission;
    private ArticleInfo info;
    private boolean isFavourite;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must carry the submission under "S". Without a Bundle this line throws,
        // and without the key Bundle.getInt returns 0.
        submission = this.getArguments().getInt("S");
        info = DataFactory.getArticleInfo(new String[] {Integer.toString(submission)});
        // Copied here so the menu icon and each toggle can use it without another query.
        isFavourite = info.getIsFavourite();
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.article_as_html, container, false);
        progress = (FrameLayout)rootView.findViewById(R.id.loadingProgressContainer);
        webView = (WebView)rootView.findViewById(R.id.body);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true); //force scale to fit
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        // Starts at 30 percent scale; together with the wide viewport and overview mode set above,
        // the page opens zoomed out.
        webView.setInitialScale(30);
        webView.getSettings().setBuiltInZoomControls(true); //allows pinch zooming

        webView.setWebViewClient(new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		boolean handled = false;
        		//check to see if the link points to a reference
        		Pattern p = Pattern.compile(".*references\\?D\\=(\\d+)&R\\=(.*)");
        		// The whole URL must match. For a link ending "references?D=12&R=3,5", group 2 is
        		// "3,5", which is passed as "F" with this fragment's own submission as "S".
        		Matcher m = p.matcher(url);
        		if (m.matches()) {
        			String refs = m.group(2);
        	        FragmentManager fm = ArticleHTMLFragment.this.getActivity().getFragmentManager();
        	        FragmentTransaction ft = fm.beginTransaction();
        	        ReferencesFragment fragment = new ReferencesFragment();
        	        Bundle b = new Bundle();
        	        b.putInt("S", ArticleHTMLFragment.this.submission);
        	        b.putString("F", refs);
        			fragment.setArguments(b);
        	        ft.replace(R.id.fragment_placeholder, fragment); 
        	        // Added to the back stack so Back returns to this article.
        	        ft.addToBackStack(null);
        	        ft.commit();
        	        handled = true;
        		}
        	    // Returning false for every other URL lets the WebView load it itself.
        	    return handled;
        	}        	
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getActionBar().setTitle("Summary");
        // The charset goes in the MIME type so non-ASCII text in the body displays correctly, and
        // base64 keeps a '#' or '%' in the page from being read as part of a URL.
        webView.loadData(Base64.encodeToString(getStyledBodyText(info).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
        // The spinner is hidden as soon as loading starts, not when the page finishes.
        progress.setVisibility(View.GONE);
    }
    
    @Override
	public void onResume() {
    	// The casts below need the host activity to be a SingleFrameActivity, or they throw
    	// ClassCastException.
    	super.onResume();
    	//hide the drawer indicator
    	((SingleFrameActivity)getActivity()).setHasTopFragment(false);
    	((SingleFrameActivity)getActivity()).getDrawerToggle().setDrawerIndicatorEnabled(false);
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    	inflater.inflate(R.menu.favourite_menu, menu);
    	super.onCreateOptionsMenu(menu, inflater);    	
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
    	super.onPrepareOptionsMenu(menu);
    	// Uses the cached flag; the invalidateOptionsMenu call after a toggle makes this run again
    	// with the new value.
    	if (isFavourite)
    	{
    		menu.findItem(R.id.favourites).setIcon(R.drawable.ic_action_favourite_on);
    	}
    	else 
    	{
    		menu.findItem(R.id.favourites).setIcon(R.drawable.ic_action_favourite_off);    		
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean returnValue = true;
    	Toast toast;
    	String toastMessage = "";
    	switch (item.getItemId())
    	{
	    	case R.id.favourites:
	    		// The negated flag is stored first, then the local copy flips to match, so both
	    		// agree when the icon is redrawn.
	    		DataFactory.setFavoirite(this.submission, !isFavourite);
	    		isFavourite = !isFavourite;
	    		if (isFavourite) {
	    			toastMessage = "Added to favourites";
	    		} else {
	    			toastMessage = "Removed from favourites";
	    		}
	    	    break;
	    	default:
	    		returnValue = super.onOptionsItemSelected(item);
			
    	}
    	// Only the favourite branch sets a message, so the menu refresh and the toast happen only
    	// after a toggle.
    	if (toastMessage.length() > 0) {
    		getActivity().invalidateOptionsMenu();	
			toast = Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT);
			toast.show();
    	}
    	
    	return returnValue;    	
    }
    
    private String getStyledBodyText(ArticleInfo article) {
    	// Article fields are inserted as they are, so any markup in the summary or body renders as
    	// HTML. The page order is citation line, title, authors, location, abstract, body, then
    	// references.
    	String styled = "<html><head>"
    			+ "<meta name=\"viewport\" "
    			+ "content=\"width=device-width, initial-scale=1, minimum-scale=0.8, maximum-scale=4.0\" />"
    			+ "<style type=\"text/css\" media=\"all\">"
    			+ this.getStyle()
    			+ "</style></head><body>"
    			+ "<div>" + article.toString() + "</div>"
    			+ "<h1>" + article.getTitle() + "</h1>"
    			+ "<div id=\"authors\">" + article.getAuthors() + "</div>"
    			+ "<div id=\"authorLocation\">" + article.getLocation() + "</div>"
    			+ "<div id=\"abstract\">" + article.getSummary() + "</div>"
    			+ "<div id=\"docBody\">" + article.getBody() + "</div>"
    			+ "<div id=\"references\"><h2>References</h2><ol>";
    	
    	//we need to add the references
    	Cursor refs = DataFactory.getReferences(new String[] {Integer.toString(this.submission)});
    	// Column 2 of each row becomes one list item in cursor order, and the ordered list numbers
    	// them from 1. An empty cursor leaves the list empty.
    	while(refs.moveToNext()) {
    		styled += "<li>" + refs.getString(2) + "</li>";
    	}
    	refs.close();
    	
    	styled += "</ol></div>"
				+ "</body>"
				+ "</html>";   	
		return styled;		
    }
    
    /**
     * Reads the raw stylesheet byte by byte into a buffer that starts at 1000 bytes and grows as
     * needed. If reading fails, an empty string is returned, and the stream is still closed in the
     * finally block.
     */
    private String getStyle() {
		String style = "";
		InputStream is = AAICJournal.getContext().getResources().openRawResource(R.raw.styles);
		try {
		    BufferedInputStream bis = new BufferedInputStream(is);
		    ByteArrayBuffer baf = new ByteArrayBuffer(1000);
		    int current = 0;
		    while ((current = bis.read()) != -1) {
		        baf.append((byte) current);
		    }
		    // The bytes are decoded with the platform default charset.
		    style = new String(baf.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
				
		return style;
    }
}
