/*
 * Plain stand-in for the push service client (Google Cloud Messaging), which no registry serves: only
 * the members this project calls. It hands out a registration id of its own making for this install
 * and keeps it, as the service would, until the app's data is cleared.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final SharedPreferences prefs;

	private GoogleCloudMessaging(Context context) {
		prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/** The registration id of this install for the given sender (project) ids. */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds.length == 0)
			throw new IOException("INVALID_SENDER");
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return id;
	}
}
