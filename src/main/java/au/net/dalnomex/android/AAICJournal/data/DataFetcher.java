/*
 * Downloads a URL and turns the body into a JSON array, a JSON object, a file in the app's files
 * directory, or an int. Each public method calls getByteArrayFromWeb, which sends a GET with a
 * Basic authorization header and reads the whole response. When that returns null, the callers
 * give back null, an untouched file, or 0. Parse failures are printed and also give null or 0.
 */
package au.net.dalnomex.android.AAICJournal.data;

import au.net.dalnomex.android.AAICJournal.AAICJournal;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataFetcher {
	
	public static JSONArray getJSONArrayFromWeb(String urlString){
		
		JSONArray jListings = null;
		byte[] returned = getByteArrayFromWeb(urlString);
		if (returned != null){
			String result = new String(returned);
			try {
				jListings = new JSONArray(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jListings;
	}
	
	public static JSONObject getJSONObjectFromWeb(String urlString){

		JSONObject jListings = null;
		byte[] returned = getByteArrayFromWeb(urlString);
		if (returned != null){
			String result = new String(returned);
			try {
				jListings = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jListings;
	}
	
	/**
	 * The File is returned even when the download fails, and then it may not exist or may still
	 * hold earlier content.
	 */
	public static File getFileFromWeb(String urlString, String filename){
		File file = new File(AAICJournal.getContext().getFilesDir().getPath(), filename);
		byte[] returned = getByteArrayFromWeb(urlString);
		if (returned != null){
			try {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(returned);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	public static int getIntegerFromWeb(String urlString){

		int jListings = 0;
		byte[] returned = getByteArrayFromWeb(urlString);
		if (returned != null){
			String result = new String(returned);
			try {
				// parseInt accepts only an optional sign and digits, so a body such as "42\n"
				// throws and yields 0.
				jListings = Integer.parseInt(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jListings;
	}
	
	private static byte[] getByteArrayFromWeb(String urlString){

		byte[] arrayBytes = (byte[])null;
		InputStream is = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urlString);
			// The header is built from fixed credentials encoded as UTF-8, and is sent on every
			// request without waiting for a challenge.
			httpGet.addHeader(BasicScheme.authenticate(
			        new UsernamePasswordCredentials("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER"),
			        "UTF-8", false));

			// The body is read whatever the HTTP status, so an error page also comes back as
			// bytes.
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte)current);
			}
			// The result stays null only when an exception is thrown before this point.
			arrayBytes = baf.toByteArray();
		} catch (IOException e) {
			// Do nothing
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				// Do nothing
			}
		}
		return arrayBytes;
	}
}
