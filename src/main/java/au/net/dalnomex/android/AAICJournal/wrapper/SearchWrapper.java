/*
 * Binds one search result row. The constructor keeps the row and finds its text views. render
 * fills them from an Article, keeps its submission id for getID, and shades the row by its list
 * position.
 */
package au.net.dalnomex.android.AAICJournal.wrapper;

import android.text.Html;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.data.objects.Article;

import java.util.Locale;

//Wrapper for list item views - search result
public class SearchWrapper {

    //member fields
    private int id; //submission id

    private TextView title = null;
    private TextView authors = null;
    private TextView pages = null;
    private LinearLayout row = null;


    //constructor
    public SearchWrapper(LinearLayout row){

        //store ref
        this.row = row;

        //View references
        pages = (TextView)row.findViewById(R.id.articlePages);
        title = (TextView)row.findViewById(R.id.articleTitle);
        authors = (TextView)row.findViewById(R.id.articleAuthors);

    }

    //property
    public int getID(){return id;}

    //render views
    public void render(Article data, int position){

        //store submission id
        id = data.getSubmission();

        //render views
        if(position%2==0){
            // Even positions get gray and odd ones white, so rows alternate: 0 is gray, 1 is
            // white, 2 is gray. Both branches set the background because a recycled row keeps its
            // old one.
            row.setBackgroundResource(R.color.bg_gray);
        } else{
            row.setBackgroundResource(android.R.color.white);
        }
        if(data.getPageFirst() != data.getPageLast()){
            // The page wording here matches ArticleWrapper and has no colon.
            pages.setText(String.format(Locale.ENGLISH, "Pages %d - %d", data.getPageFirst(), data.getPageLast()));
        } else{
            pages.setText(String.format(Locale.ENGLISH, "Page %d", data.getPageFirst()));
        }
        title.setText(Html.fromHtml(data.getTitle()));
        authors.setText(data.getAuthors());
    }

}
