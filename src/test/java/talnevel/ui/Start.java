/*
 * Builds the fixture sized to the real disk's usable space, inserts every file whose name looks
 * like an image or a video, and launches ActivityLaunch. Once the launch progress bar turns
 * invisible, it reads the day list and the selected day's rows through ActivityLaunchTest's row
 * and text helpers and prints each row's views as one line.
 */
package talnevel.ui;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.net.URLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): puts the media files of the folder that -Dmedia names into the
 * media provider stand-in, starts ActivityLaunch under Robolectric, waits until loading has
 * finished and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		File folder = new File(System.getProperty("media", "media"));
		// getAbsoluteFile is needed because the relative default path has no parent; that parent's
		// usable space becomes the free space the app sees.
		MediaFixture media = new MediaFixture(folder.getAbsoluteFile().getParentFile().getUsableSpace());
		File[] files = folder.listFiles();
		// listFiles gives null for a missing folder, which then starts the app with no media.
		for (File file : files == null ? new File[0] : files) {
			String type = URLConnection.guessContentTypeFromName(file.getName());
			ContentValues values = new ContentValues();
			if (type != null && type.startsWith("video/")) {
				// The duration value only routes the file to the video table; no frame is
				// registered for it with the shadow retriever.
				values.put(android.provider.MediaStore.Video.VideoColumns.DURATION, 0);
			}
			if (type != null && (type.startsWith("image/") || type.startsWith("video/"))) {
				media.insert(file, values);
			}
		}
		ActivityLaunch activity = Robolectric.buildActivity(ActivityLaunch.class).setup().get();
		MediaFixture.waitFor(() -> activity.findViewById(R.id.pb_launch).getVisibility() == View.INVISIBLE);

		ListView dates = (ListView) activity.findViewById(R.id.lv_dateinfo);
		System.out.println("Days (date, weekday, count, days ago):");
		for (int i = 0; i < dates.getAdapter().getCount(); ++i) {
			View row = ActivityLaunchTest.row(dates, i);
			// The day list's tag holds the selected day's index, and that row is marked with a
			// star.
			System.out.println((i == (Integer) dates.getTag() ? "* " : "  ")
					+ line(row, R.id.tv_date, R.id.tv_weekday, R.id.tv_count, R.id.tv_day));
		}
		ListView photos = (ListView) activity.findViewById(R.id.lv_photos);
		ListAdapter adapter = photos.getAdapter();
		System.out.println("Rows of the selected day (index, name, folder, size, dimensions, time, duration):");
		for (int i = 0; i < adapter.getCount(); ++i) {
			View row = ActivityLaunchTest.row(photos, i);
			String line = line(row, R.id.tv_index, R.id.tv_name, R.id.tv_folder, R.id.tv_size, R.id.tv_dimensions, R.id.tv_time);
			if (row.findViewById(R.id.ll_video).getVisibility() == View.VISIBLE) {
				line += " | " + ActivityLaunchTest.text(row, R.id.tv_duration);
			}
			System.out.println("  " + line);
		}
		media.close();
	}

	private static String line(View row, int... ids) {
		StringBuilder line = new StringBuilder();
		for (int id : ids) {
			line.append(line.length() == 0 ? "" : " | ").append(ActivityLaunchTest.text(row, id));
		}
		return line.toString();
	}
}
