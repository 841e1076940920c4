// Stand-in for the ad SDK, which no registry here serves: the boot receiver only logs what it got.
package com.appfireworks.android.re;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("AppBootReceiver", "onReceive " + intent.getAction());
	}
}
