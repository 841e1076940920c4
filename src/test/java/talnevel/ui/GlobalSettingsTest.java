/*
 * Drives GlobalSettings through a table of screen sizes and saved quality values. For each row it
 * rebuilds the screen and the preferences, reloads the settings, and checks the square thumbnail
 * side and the thumbnail kind they report.
 */
package talnevel.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsTest {
	private static final int MINI = MediaStore.Images.Thumbnails.MINI_KIND;
	private static final int MICRO = MediaStore.Images.Thumbnails.MICRO_KIND;

	@Test
	public void thumbnailSizeAndKindFollowTheLongerScreenSideAndTheQuality() {
		// screen, quality (null: never saved), side, kind
		Object[][] cases = {
				{ "w600dp-h1023dp", "High", 400, MINI }, { "w1023dp-h600dp", "Medium", 256, MINI },
				{ "w600dp-h1023dp", "Low", 128, MICRO }, { "w600dp-h1023dp", null, 400, MINI },
				{ "w1024dp-h600dp", "High", 512, MINI }, { "w600dp-h1919dp", "Medium", 400, MINI },
				{ "w1024dp-h600dp", "Ultra", 256, MICRO },
				{ "w1920dp-h1080dp", "High", 512, MINI }, { "w1080dp-h1920dp", "Medium", 512, MINI },
				{ "w1920dp-h1080dp", "Low", 400, MINI } };
		for (Object[] c : cases) {
			// At mdpi one dp is one pixel, so w600dp-h1023dp is a 600 by 1023 pixel screen whose
			// longer side, 1023, sits just below the 1024 of the later rows.
			RuntimeEnvironment.setQualifiers(c[0] + "-mdpi");
			Activity activity = Robolectric.buildActivity(Activity.class).create().get();
			// Android treats putString with a null value as removing the key, so the null row also
			// clears the quality that the previous row saved.
			activity.getSharedPreferences(GlobalSettings.SHARED_FILE_NAME, Context.MODE_PRIVATE).edit()
					.putString("quality", (String) c[1]).commit();
			// The settings object is shared across all rows and takes up the new screen and
			// preference only here, after the commit.
			GlobalSettings.instance().reLoadSettings(activity);
			String name = c[0] + " " + c[1];
			assertEquals(name, c[2], GlobalSettings.instance().getThumbnailSize().x);
			assertEquals(name, c[2], GlobalSettings.instance().getThumbnailSize().y);
			assertEquals(name, c[3], GlobalSettings.instance().getThumbnailKind());
		}
	}
}
