/*
 * A plain Handler bound to the given looper; what is posted to it runs on that looper's thread.
 */
package talnevel.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * The handler through which an ImageGetter hands its results to the looper of its client.
 */
public class GetterHandler extends Handler {
	public GetterHandler(Looper looper) {
		super(looper);
	}
}
