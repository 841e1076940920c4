/*
 * Receives broadcasts and passes each one unchanged to its inherited receiver.
 */
package talnevel.ui;

import android.content.Context;
import android.content.Intent;

import com.appfireworks.android.re.AppBootReceiver;

public class BootReceiver extends AppBootReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		super.onReceive(ctx, intent);
	}
}
