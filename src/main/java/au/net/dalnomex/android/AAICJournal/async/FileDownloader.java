/*
 * Downloads a URL to a named file on a background AsyncTask and hands the resulting File to the
 * registered listener on the UI thread. The listener is read only when the task finishes, so it
 * may be set after download is called.
 */
package au.net.dalnomex.android.AAICJournal.async;

import android.os.AsyncTask;

import au.net.dalnomex.android.AAICJournal.data.DataFetcher;

import java.io.File;

public class FileDownloader {

	private OnDownloadCompleteListener listener = null;
		
	public void download(String url, String fileName) {
		FileDownloaderTask imageDownloaderTask = new FileDownloaderTask();
		imageDownloaderTask.execute(url, fileName);
	}
	
	public interface OnDownloadCompleteListener {
		void OnDownloadComplete(File file);
	}
	
	public void setOnDownloadCompleteListener(OnDownloadCompleteListener listener) {
		this.listener = listener;
	}

	class FileDownloaderTask extends AsyncTask<String, Integer, File> {
		
		@Override
		protected File doInBackground(String... params) {					
			return DataFetcher.getFileFromWeb(params[0], params[1]);
		}
		
        /**
         * Passes on whatever DataFetcher.getFileFromWeb returned, unchanged; with no listener the
         * result is dropped.
         */
        @Override
        protected void onPostExecute(File file) {
        	
        	if(listener != null)
        		listener.OnDownloadComplete(file);
        }
		
	}
	
}
