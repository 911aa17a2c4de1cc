/*
 * Fetches a JSON array or a JSON object from a URL on a background AsyncTask, each kind with its
 * own task field and listener. DataFetcher does the network work, and onPostExecute passes its
 * result to the matching listener on the UI thread, skipping the call when none is set.
 */
package au.net.dalnomex.android.AAICJournal.async;

import android.os.AsyncTask;

import au.net.dalnomex.android.AAICJournal.data.DataFetcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONDataFetcher {
	
	private OnFetchingJSONArrayCompleteListener arrayListener = null;
	private OnFetchingJSONObjectCompleteListener objListener = null;
	/**
	 * Each fetch creates a new task and overwrites this reference; earlier tasks keep running and
	 * still report to the same listener.
	 */
	private JSONArrayAsyncTask arrayTask;
	private JSONObjectAsyncTask objTask;
	
	public void fetchArray(String url) {
		arrayTask = new JSONArrayAsyncTask();
		arrayTask.execute(url);
	}
	
	public void fetchObject(String url) {
		objTask = new JSONObjectAsyncTask();
		objTask.execute(url);
	}
	
	public interface OnFetchingJSONArrayCompleteListener {
		void OnFetchingJSONArrayComplete(JSONArray jsonArray);
	}
	
	public interface OnFetchingJSONObjectCompleteListener {
		void OnFetchingJSONObjectComplete(JSONObject jsonObject);
	}
	
	public void setOnFetchingJSONArrayCompleteListener(OnFetchingJSONArrayCompleteListener listener) {
		this.arrayListener = listener;
	}
	
	public void setOnFetchingJSONObjectCompleteListener(OnFetchingJSONObjectCompleteListener listener) {
		this.objListener = listener;
	}

	class JSONArrayAsyncTask extends AsyncTask<String, Void, JSONArray> {
		
		@Override
		protected JSONArray doInBackground(String... params) {	
			return DataFetcher.getJSONArrayFromWeb(params[0]);
		}
		
        /**
         * The listener is read at completion, so registering it after fetchArray still works if
         * that happens before the task finishes.
         */
        protected void onPostExecute(JSONArray json) {
       	
        	if(arrayListener != null)
        		arrayListener.OnFetchingJSONArrayComplete(json);
        }
	}
	
class JSONObjectAsyncTask extends AsyncTask<String, Void, JSONObject> {
		
		@Override
		protected JSONObject doInBackground(String... params) {	
			return DataFetcher.getJSONObjectFromWeb(params[0]);
		}
		
        protected void onPostExecute(JSONObject json) {
       	
        	if(objListener != null)
        		objListener.OnFetchingJSONObjectComplete(json);
        }
	}
	
	
}
