/*
 * Application subclass that keeps the process-wide context in a static field and groups the
 * constants the rest of the app shares: preference file and key names, server endpoint URLs, a
 * one-day interval and push-notification identifiers. Its static helpers use that stored context
 * to look up a drawable by name, test for an active network connection and check whether
 * membership credentials are saved, so each of them needs onCreate to have run first. Android
 * calls Application.onCreate before any activity or service of the app is created.
 */
package au.net.dalnomex.android.AAICJournal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AAICJournal extends Application {

	//APPLICATION PREFERENCES
	public static final String APP_SETTINGS = "APPLICATION_SETTINGS";
	public static final String APP_SETTINGS_FIRST_RUN = "FIRST_RUN";
	public static final String APP_SETTINGS_LAST_ISSUE_REF = "LAST_ISSUE_REF";
	public static final String APP_SETTINGS_NEXT_UPDATE = "NEXT_UPDATE";
	
	/**
	 * Preference file and keys for the saved membership username and password, both read by
	 * isLoggedIn.
	 */
	public static final String MEMERSHIP_SETTINGS = "MEMERSHIP_SETTINGS";
	public static final String MEMERSHIP_SETTINGS_USERNAME = "USER_NAME";
	public static final String MEMERSHIP_SETTINGS_PASSWORD = "PASSWORD";
	
	public static final String GCM_SETTINGS = "GCM_SETTINGS";
	public static final String GCM_SETTINGS_REGISTRATION_ID ="REGISTRATION_ID";
	public static final String GCM_SETTINGS_APP_VERSION = "APP_VERSION";
	
	//SERVER URLs
	/**
	 * Every server URL starts with this base, read from the system property aaic.server, so that a
	 * run can point the app at another server.
	 */
	public static final String SERVER = System.getProperty("aaic.server", "https://secure.journal-host.example");
	/**
	 * Endpoints with no placeholders are used as they stand. Those with %d and %s are format
	 * templates whose arguments are filled in order, so GET_FIND takes three strings followed by
	 * three integers.
	 */
	public static final String GET_LAST_ISSUE_REF = SERVER + "/AAICJournalData/LatestIssue/";
    public static final String GET_TOC = SERVER + "/AAICJournalData/getTypes/All/";
    public static final String GET_ISSUES = SERVER + "/AAICJournalData/getIssues/";
    public static final String GET_REFERENCES = SERVER + "/AAICJournalData/getReferences/All/All/";
    public static final String GET_ARTICLES = SERVER + "/AAICJournalData/getArticles/All/All/";
    public static final String GET_ARTICLE_DETAILS = SERVER + "/AAICJournalData/getArticleInfo/%d/";
    public static final String VALIDATE_MEMBER = SERVER + "/AAICJournalData/isValid/";
    public static final String GET_ARTICLE_BODY = SERVER + "/AAICJournalData/getArticleBody/%d/";
    public static final String GET_FIND = SERVER + "/AAICJournalData/Find/%s/%s/%s/%d/%d/%d/";
    public static final String GET_COVER = SERVER + "/AAICJournalData/getCover/%d/%d/";
    public static final String GET_PDF = SERVER + "/AAICJournalData/getPDF/%s/";

    public static final String SERVER_URL_REGISTER_DEVICE = SERVER + "/mailBANKRegistration/push.ashx";
    public static final String SERVER_URL_REGISTER_USER = SERVER + "/mailBANKRegistration/pushRegister.ashx";
    public static final String SERVER_URL_UNREGISTER_DEVICE = SERVER + "/mailBANKRegistration/UnregisterPush.ashx";
    
    /**
     * Milliseconds in a day: 1000 × 60 × 60 × 24 = 86,400,000, well inside int range.
     * LauncherActivity adds it to the current time to schedule the next update check.
     */
    public static final int ONE_DAY = 1000*60*60*24;
    
    //PUSH NOTIFICATIONS
    public static final String PUSH_NOTIFICATION_MAILBANK_ID = "YOUR_MAILBANK_ID";
    public static final String PUSH_NOTIFICATION_APP_ID = "YOUR_APP_ID";
    public static final String PUSH_NOTIFICATION_PROJECT_ID = "YOUR_PROJECT_ID";
    
    
    /**
     * Set once in onCreate and read by every static helper below.
     */
    private static Context context;

    public void onCreate() {
        AAICJournal.context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
    
    /**
     * Looks up a drawable resource id by name in this package. Resources.getIdentifier returns 0
     * when no drawable has that name, so callers must treat 0 as not found.
     */
    public static int getDrawingResourceByName(String resourceName)
    {
    	return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }
    
    /**
     * True only when an active network exists and reports itself connected. With no active
     * network, getActiveNetworkInfo returns null and the result is false.
     */
    public static boolean isOnline() {
	     
        ConnectivityManager connMgr = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
    
    public static boolean isLoggedIn()
    {
        // Missing keys fall back to empty strings, so a user counts as logged in only when both a
        // username and a password are saved with at least one character each.
        SharedPreferences settings = context.getSharedPreferences(AAICJournal.MEMERSHIP_SETTINGS, 0);
        String username = settings.getString(AAICJournal.MEMERSHIP_SETTINGS_USERNAME, "");
        String password = settings.getString(AAICJournal.MEMERSHIP_SETTINGS_PASSWORD, "");
		return username.length() > 0 && password.length() > 0;
    }
    
}
