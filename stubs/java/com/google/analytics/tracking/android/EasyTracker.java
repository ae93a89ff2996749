/*
 * STAND-IN for Google Analytics v3's EasyTracker. Nothing is sent anywhere: each hit is
 * written to the log under the tag "EasyTracker".
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
	public static final String TAG = "EasyTracker";
	private static EasyTracker sInstance;

	private EasyTracker() {
	}

	/**
	 * ctx is ignored here, whereas the real EasyTracker uses it to load the app's analytics
	 * settings.
	 */
	public static synchronized EasyTracker getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
		Log.i(TAG, "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "activityStop " + activity.getClass().getSimpleName());
	}

	public void send(Map<String, String> params) {
		Log.i(TAG, "hit category=" + params.get(MapBuilder.CATEGORY) + " action=" + params.get(MapBuilder.ACTION)
				+ " label=" + params.get(MapBuilder.LABEL) + " value=" + params.get(MapBuilder.VALUE));
	}
}
