/*
 * Binds one article row. The constructor looks up the title, authors and pages views once. render
 * fills them from an Article and keeps a reference to it, which getArticle returns for whatever
 * handles the row.
 */
package au.net.dalnomex.android.AAICJournal.wrapper;

import android.text.Html;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.data.objects.Article;

import java.util.Locale;

//Wrapper for list item views - article
public class ArticleWrapper {

    //member fields
    private Article article;

    private TextView title = null;
    private TextView authors = null;
    private TextView pages = null;

    //constructor
    public ArticleWrapper(LinearLayout row){

        //View references
        pages = (TextView)row.findViewById(R.id.articlePages);
        title = (TextView)row.findViewById(R.id.articleTitle);
        authors = (TextView)row.findViewById(R.id.articleAuthors);

    }

    //property
    public Article getArticle(){ return article; }

    //render views
    public void render(Article data){
        //store reference to data
        article = data;

        //render views
        if(data.getPageFirst() != data.getPageLast()){
            // This wording has no colon: first 3 and last 9 give "Pages 3 - 9", and equal values
            // give "Page 3".
            pages.setText(String.format(Locale.ENGLISH, "Pages %d - %d", data.getPageFirst(), data.getPageLast()));
        } else{
            pages.setText(String.format(Locale.ENGLISH, "Page %d", data.getPageFirst()));
        }
        // The title goes through Html.fromHtml, so any markup in it is shown as styled text.
        title.setText(Html.fromHtml(data.getTitle()));
        authors.setText(data.getAuthors());
    }

}
