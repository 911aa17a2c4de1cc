package au.net.dalnomex.android.AAICJournal.wrapper;

import android.widget.TextView;

import au.net.dalnomex.android.AAICJournal.data.objects.ArticleType;

//Wrapper for list item views - article type
public class TOCWrapper {

    private TextView type = null;
    //article type code
    private String code;

    //constructor
    public TOCWrapper(TextView row){
        type = row;
    }

    //property
    public String getCode(){ return code; }

    //render views
    public void render(ArticleType data){

        //store code
        code = data.getCode();
        //set type text
        type.setText(data.getText());

    }

}
