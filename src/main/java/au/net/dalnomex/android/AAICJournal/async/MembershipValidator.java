/*
 * Checks a member name and password against the AAICJournal.VALIDATE_MEMBER endpoint on a
 * background AsyncTask and reports a boolean to one listener on the UI thread. Validate starts a
 * new task on each call, and the listener is read only when a task finishes.
 */
package au.net.dalnomex.android.AAICJournal.async;

import android.os.AsyncTask;
import android.util.Log;

import au.net.dalnomex.android.AAICJournal.AAICJournal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MembershipValidator {

	private OnValidatedListener listener = null;
		
	public void Validate(String userName, String password) {
		ValidationTask validationTask = new ValidationTask();
		validationTask.execute(userName, password);
	}
	
	public interface OnValidatedListener {
		void OnValidated(boolean isValid);
	}
	
	public void setOnValidatedListener(OnValidatedListener listener) {
		this.listener = listener;
	}
	
	class ValidationTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {			
			
			String userName = params[0];
			String password = params[1];
			
            // Defaults to "false" so that any failure below, in building the request, sending it
            // or reading the body, ends as an invalid result rather than an error.
            String response = "false";
            
            try {
                
            	HttpClient client = new DefaultHttpClient();
                HttpPost request = new HttpPost(AAICJournal.VALIDATE_MEMBER);
            	// The request carries a Basic authentication header built from fixed API
            	// credentials, separate from the member's own name and password, which travel as
            	// form fields.
            	request.addHeader(BasicScheme.authenticate(
            							new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD"), "UTF-8", false));
            	            
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            	nameValuePairs.add(new BasicNameValuePair("Member", userName));
            	nameValuePairs.add(new BasicNameValuePair("Password", password));
            	// Sent URL-encoded as Member=<name>&Password=<password>.
            	request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                
            	HttpResponse httpResponse = client.execute(request);            	
            	response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                            
            } catch (IOException e) {
                Log.d("ImageManager", "Error: " + e);
            } catch (Exception e){
                Log.d("ImageManager", "Error: " + e);
            }
            
            // Only a body equal to "true", ignoring case, counts as valid: "TRUE" gives true,
            // while "true" followed by a newline, or any other text, gives false.
            return response.equalsIgnoreCase("true") ?  true : false;
		}
		
        /**
         * Runs on the UI thread; without a listener the result is discarded.
         */
        protected void onPostExecute(Boolean isValid) {
            // code to run on UI thread after we are done
        	if(listener != null)
        		listener.OnValidated(isValid);
        }

	}
	
}
