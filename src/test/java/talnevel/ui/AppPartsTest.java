/*
 * Checks two pieces of wiring under Robolectric: the photo viewer's layout inflates the pinch-zoom
 * view for both its photo and its video slot, and a boot broadcast reaches the boot receiver,
 * which is seen only through the line it logs.
 */
package talnevel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ortiz.touch.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {
	@Test
	public void photoViewerOpensWithTheFullSizeLayout() {
		ActivityPhotoViewer viewer = Robolectric.buildActivity(ActivityPhotoViewer.class).setup().get();
		assertTrue(viewer.findViewById(R.id.iv_full_size_photo) instanceof TouchImageView);
		assertTrue(viewer.findViewById(R.id.iv_full_size_video) instanceof TouchImageView);
	}

	@Test
	public void bootCompletedReachesTheAdSdksReceiver() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered through the main looper, so without idling it the receiver has
		// not run yet and the tag's log list would still be empty.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("onReceive " + Intent.ACTION_BOOT_COMPLETED, ShadowLog.getLogsForTag("AppBootReceiver").get(0).msg);
	}
}
