package au.net.dalnomex.android.AAICJournal.wrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.widget.TextView;

import au.net.dalnomex.android.AAICJournal.AAICJournal;
import au.net.dalnomex.android.AAICJournal.async.FileDownloader;
import au.net.dalnomex.android.AAICJournal.data.objects.Issue;

import java.io.File;
import java.util.Locale;

//Wrapper for grid item views - issue tile
public class IssuesGridWrapper {

    private int id;

    private TextView tile = null;

    //constructor
    public IssuesGridWrapper(TextView r){

        tile = r;
    }

    //property
    public int getId(){return id;}

    //render views
    public void render(Issue data){

        //store id
        id = data.getID();

        //render views
        if(data.getNumber() == 7){
            // Issue number 7 is a supplement: it shows "Suppl." and always "Jul" instead of the
            // issue's month.
            tile.setText(String.format(Locale.ENGLISH, "Vol.%d, %s:%d-%d\n%s %d", data.getVolume(),
                    "Suppl.", data.getPageFirst(), data.getPageLast(), "Jul", data.getYear()));
        } else {
            // The month is shortened to three letters, e.g. "September" becomes "Sep", so it needs
            // at least three characters.
            tile.setText(String.format(Locale.ENGLISH, "Vol.%d, No.%d:%d-%d\n%s %d", data.getVolume(),
                    data.getNumber(), data.getPageFirst(), data.getPageLast(), data.getMonth().substring(0, 3), data.getYear()));
        }

        // Cover name built from volume and number, e.g. volume 45 issue 2 gives "cover_45_2".
        String coverFile = "cover_" + data.getVolume() + "_" + data.getNumber();

        //get drawable resource identifier
        int coverResource = AAICJournal.getContext().getResources()
                .getIdentifier(coverFile, "drawable", AAICJournal.getContext().getPackageName());
        // Covers come from a bundled drawable first, then a saved file, then a download under the
        // same file name.
        if(coverResource == 0){
            //resource not found, cover must be downloaded
            File file = new File(AAICJournal.getContext().getFilesDir().getPath(), coverFile + ".jpg");

            if (!file.exists()) {
                // A recycled tile drops the previous issue's cover until this one arrives
                tile.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                //set listener
                FileDownloader fd = new FileDownloader();
                fd.setOnDownloadCompleteListener(new FileDownloader.OnDownloadCompleteListener() {
                    @Override
                    public void OnDownloadComplete(File file) {
                        // The cover is set only after the download completes, so the tile shows
                        // text alone until then, and only if the tile still shows this issue.
                        if (id == data.getID()) setCoverImage(file);
                    }
                });
                //download
                fd.download(String.format(Locale.ENGLISH, AAICJournal.GET_COVER,
                        data.getVolume(), data.getNumber()), coverFile + ".jpg");
            } else{
                setCoverImage(file);
            }

        } else{
            Bitmap bitmap = BitmapFactory.decodeResource(AAICJournal.getContext().getResources(), coverResource);
            // The bitmap is marked as 320 dpi so BitmapDrawable scales it against the screen
            // density.
            bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);

            BitmapDrawable d = new BitmapDrawable(AAICJournal.getContext().getResources(), bitmap);
            tile.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
        }

    }

    private void setCoverImage(final File file){
        tile.setCompoundDrawablesWithIntrinsicBounds(null, getDrawableFromFile(file), null, null);
    }

    private BitmapDrawable getDrawableFromFile(final File file) {
        Bitmap bmp = BitmapFactory.decodeFile(file.toString());
        // A failed download leaves no image: no cover is shown
        if (bmp == null) return null;
        bmp.setDensity(DisplayMetrics.DENSITY_XHIGH);
        return new BitmapDrawable(AAICJournal.getContext().getResources(), bmp);
    }

}
