// Stand-in for the ad SDK, which no registry here serves: there is no ad server, so it shows
// nothing and only logs what it was asked.
package com.tfgedjuvdjueokcwto;

import android.app.Activity;
import android.util.Log;

public class AdController {
	private static final String TAG = "AdController";
	private String m_sectionId;

	public AdController(Activity activity, String sectionId) {
		m_sectionId = sectionId;
	}

	public void loadAd() {
		Log.i(TAG, "loadAd " + m_sectionId);
	}

	public void destroyAd() {
		Log.i(TAG, "destroyAd " + m_sectionId);
	}
}
