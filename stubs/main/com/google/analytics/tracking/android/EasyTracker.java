// Stand-in for EasyTracker of the Google Analytics SDK v2, which no registry serves: it sends nothing, it only logs each report.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {
	/**
	 * A new object each call, unlike the SDK's singleton.
	 */
	public static EasyTracker getInstance() {
		return new EasyTracker();
	}

	public void activityStart(Activity activity) {
		Log.i("EasyTracker", "activityStart " + activity.getLocalClassName());
	}

	public void activityStop(Activity activity) {
		Log.i("EasyTracker", "activityStop " + activity.getLocalClassName());
	}
}
