/*
 * Sets the label of a menu row and picks a left icon for it by matching the label text exactly.
 */
package au.net.dalnomex.android.AAICJournal.wrapper;

import android.widget.TextView;

import au.net.dalnomex.android.AAICJournal.R;

//Wrapper for menu item views
public class TopNavWrapper {

    private TextView row = null;

    //constructor
    public TopNavWrapper(TextView r){
        row = r;
    }

    //render views
    public void render(String data){

        row.setText(data);
        //styling
        if(data.equals("Issues")){
            row.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_issue, 0, 0, 0);
        }else if(data.equals("Favourites")){
            row.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_favourite_off, 0, 0, 0);
        }else if(data.equals("Search")){
            row.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_search_holo_dark, 0, 0, 0);
        }else if(data.equals("Contact Us")){
            row.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_about, 0, 0, 0);
        }else if(data.equals("Settings")){
            row.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_settings, 0, 0, 0);
        }else{
            row.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_logoff, 0, 0, 0);
        }


    }

}
