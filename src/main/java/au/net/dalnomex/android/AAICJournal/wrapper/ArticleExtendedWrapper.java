/*
 * Holds the text views of one article row, found once in the constructor, and fills them from an
 * Article in render. render also keeps the submission id for getID, so a click handler can tell
 * which article the row shows. Pages, volume and issue appear as labelled numbers.
 */
package au.net.dalnomex.android.AAICJournal.wrapper;

import android.text.Html;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.data.objects.Article;

import java.util.Locale;

//Wrapper for list item views - article with volume and issue
public class ArticleExtendedWrapper {

    //member fields
    private int id; //submission id

    private TextView title = null;
    private TextView authors = null;
    private TextView pages = null;
    private TextView volume = null;
    private TextView issue = null;

    //constructor
    public ArticleExtendedWrapper(LinearLayout row){

        //View references
        pages = (TextView)row.findViewById(R.id.articlePages);
        title = (TextView)row.findViewById(R.id.articleTitle);
        authors = (TextView)row.findViewById(R.id.articleAuthors);
        volume = (TextView)row.findViewById(R.id.articleVolume);
        issue = (TextView)row.findViewById(R.id.articleIssue);

    }

    //property
    public int getID(){return id;}

    //render views
    public void render(Article data){

        //store submission id
        id = data.getSubmission();

        //render views
        if(data.getPageFirst() != data.getPageLast()){
            // First and last page differ, so a range is shown: 12 and 18 give "Pages: 12 - 18",
            // while equal values such as 5 and 5 give "Page: 5".
            pages.setText(String.format(Locale.ENGLISH, "Pages: %d - %d", data.getPageFirst(), data.getPageLast()));
        } else{
            pages.setText(String.format(Locale.ENGLISH, "Page: %d", data.getPageFirst()));
        }
        title.setText(Html.fromHtml(data.getTitle()));
        authors.setText(data.getAuthors());
        volume.setText(String.format(Locale.UK, "Volume: %d", data.getVolume()));
        // Issue number 7 is labelled "Supplement" instead of being shown as a number.
        if(data.getIssue() == 7){
            issue.setText("Supplement");
        } else{
            issue.setText(String.format(Locale.ENGLISH, "Issue: %d", data.getIssue()));
        }

    }

}
