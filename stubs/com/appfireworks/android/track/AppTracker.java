// Stand-in for the ad SDK, which no registry here serves: there is no ad server, so a session's
// module always fails, and the rest only logs what it was asked.
package com.appfireworks.android.track;

import android.content.Context;
import android.util.Log;

import com.appfireworks.android.listener.AppModuleListener;

public class AppTracker {
	private static final String TAG = "AppTracker";

	public static void startSession(Context context, String apiKey, AppModuleListener listener) {
		Log.i(TAG, "startSession " + apiKey);
		listener.onModuleFailed();
	}

	public static void resume(Context context) {
		Log.i(TAG, "resume");
	}

	public static void pause(Context context) {
		Log.i(TAG, "pause");
	}

	public static void closeSession(Context context, boolean finishing) {
		Log.i(TAG, "closeSession " + finishing);
	}
}
