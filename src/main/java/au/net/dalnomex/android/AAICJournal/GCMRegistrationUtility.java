package au.net.dalnomex.android.AAICJournal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers this install for new-issue notifications and tells the server, once per app version.
 * A later launch of the same version leaves the user's choice in Settings as it is.
 */
public class GCMRegistrationUtility extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		Context context = AAICJournal.getContext();
		SharedPreferences prefs = context.getSharedPreferences(AAICJournal.GCM_SETTINGS, Context.MODE_PRIVATE);
		if (prefs.getInt(AAICJournal.GCM_SETTINGS_APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context)) {
			register(context);
		}
		return null;
	}

	/**
	 * Gets a registration id from the push service, posts it to the server, then stores it with
	 * this app version. Blocks on the network, so it must run off the main thread.
	 */
	public static void register(Context context) {
		try {
			String regId = GoogleCloudMessaging.getInstance(context).register(AAICJournal.PUSH_NOTIFICATION_PROJECT_ID);
			if (post(AAICJournal.SERVER_URL_REGISTER_DEVICE, regId)) {
				SharedPreferences.Editor editor = context.getSharedPreferences(AAICJournal.GCM_SETTINGS, Context.MODE_PRIVATE).edit();
				editor.putString(AAICJournal.GCM_SETTINGS_REGISTRATION_ID, regId);
				editor.putInt(AAICJournal.GCM_SETTINGS_APP_VERSION, getAppVersion(context));
				editor.commit();
			}
		} catch (Exception e) {
			Log.d("GCMRegistration", "Error: " + e);
		}
	}

	/**
	 * Tells the server to forget the stored registration id, then clears it. Blocks on the network.
	 */
	public static void unregister(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(AAICJournal.GCM_SETTINGS, Context.MODE_PRIVATE);
		String regId = prefs.getString(AAICJournal.GCM_SETTINGS_REGISTRATION_ID, "");
		try {
			if (regId.length() > 0 && post(AAICJournal.SERVER_URL_UNREGISTER_DEVICE, regId)) {
				prefs.edit().remove(AAICJournal.GCM_SETTINGS_REGISTRATION_ID).commit();
			}
		} catch (Exception e) {
			Log.d("GCMRegistration", "Error: " + e);
		}
	}

	private static boolean post(String url, String regId) throws Exception {
		HttpClient client = new DefaultHttpClient();
		HttpPost request = new HttpPost(url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("RegistrationId", regId));
		nameValuePairs.add(new BasicNameValuePair("MailBankId", AAICJournal.PUSH_NOTIFICATION_MAILBANK_ID));
		nameValuePairs.add(new BasicNameValuePair("AppId", AAICJournal.PUSH_NOTIFICATION_APP_ID));
		request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response = client.execute(request);
		response.getEntity().consumeContent();
		return response.getStatusLine().getStatusCode() == 200;
	}

	private static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
