/*
 * Binds one reference row. The constructor finds the number and text views, and render writes the
 * reference number followed by a dot (4 becomes "4.") with the reference text beside it.
 */
package au.net.dalnomex.android.AAICJournal.wrapper;

import android.widget.LinearLayout;
import android.widget.TextView;

import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.data.objects.ReferenceData;

import java.util.Locale;

public class ReferenceWrapper {

    private TextView number = null;
    private TextView text = null;

    public ReferenceWrapper(LinearLayout row){

        //View references
        number = (TextView)row.findViewById(R.id.refNumber);
        text = (TextView)row.findViewById(R.id.refText);
    }

    public void render(ReferenceData data){

        number.setText(String.format(Locale.ENGLISH, "%d.", data.getNumber()));
        text.setText(data.getText());
    }

}
