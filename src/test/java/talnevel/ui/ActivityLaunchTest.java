package talnevel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityLaunchTest {
	private static final long HOUR = 3600 * 1000;

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	MediaFixture m_media;
	ActivityController<ActivityLaunch> m_controller;
	long m_today;

	@Before
	public void setUp() {
		m_media = new MediaFixture(1L << 30);
		Calendar midnight = new GregorianCalendar();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		m_today = midnight.getTimeInMillis();
	}

	@After
	public void tearDown() {
		m_media.close();
	}

	/**
	 * Today: "b" (02:00, 1600x1200, Camera) and "a" (01:00, 640x480, Screens); yesterday the video
	 * "v" (10:00, 320x240, 65 s, Movies).
	 */
	Uri[] addTwoDays() throws Exception {
		File root = m_folder.getRoot();
		return new Uri[] {
				m_media.addImage(new File(root, "Camera"), "b", 1600, 1200, m_today + 2 * HOUR),
				m_media.addImage(new File(root, "Screens"), "a", 640, 480, m_today + HOUR),
				m_media.addVideo(new File(root, "Movies"), "v", 320, 240, 65000, m_today - 14 * HOUR) };
	}

	ActivityLaunch launch(Intent intent) throws Exception {
		m_controller = Robolectric.buildActivity(ActivityLaunch.class, intent).setup();
		final ActivityLaunch activity = m_controller.get();
		MediaFixture.waitFor(() -> activity.findViewById(R.id.pb_launch).getVisibility() == View.INVISIBLE);
		return activity;
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static ListView list(ActivityLaunch activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	@Test
	public void browseByDayShowsNewestDayFirstInSavedSort() throws Exception {
		addTwoDays();
		ActivityLaunch activity = launch(null);
		ListView dates = list(activity, R.id.lv_dateinfo);
		assertEquals(2, dates.getAdapter().getCount());
		Calendar yesterday = new GregorianCalendar();
		yesterday.setTimeInMillis(m_today - HOUR);
		View day = row(dates, 1);
		assertEquals(String.format("%d/%d/%d", yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1,
				yesterday.get(Calendar.DATE)), text(day, R.id.tv_date));
		assertEquals("1", text(day, R.id.tv_count));
		assertEquals("1", text(day, R.id.tv_day));
		assertEquals("2", text(row(dates, 0), R.id.tv_count));
		assertEquals("0", text(row(dates, 0), R.id.tv_day));

		// The default sort is by time, ascending: the oldest of the day first.
		ListView photos = list(activity, R.id.lv_photos);
		assertEquals(2, photos.getAdapter().getCount());
		View first = row(photos, 0);
		assertEquals("1.", text(first, R.id.tv_index));
		assertEquals("a", text(first, R.id.tv_name));
		assertEquals("Screens", text(first, R.id.tv_folder));
		long bytes = new File(m_folder.getRoot(), "Screens/a.jpg").length();
		assertEquals(String.format("%.1f KB", bytes / 1024.0), text(first, R.id.tv_size));
		assertEquals("640x480", text(first, R.id.tv_dimensions));
		assertEquals("01:00:00 AM", text(first, R.id.tv_time));
		assertEquals(View.GONE, first.findViewById(R.id.ll_video).getVisibility());
		assertEquals("b", text(row(photos, 1), R.id.tv_name));
	}

	@Test
	public void tappingAnotherDayShowsItsRows() throws Exception {
		addTwoDays();
		ActivityLaunch activity = launch(null);
		ListView dates = list(activity, R.id.lv_dateinfo);
		dates.performItemClick(row(dates, 1), 1, 0);
		ListView photos = list(activity, R.id.lv_photos);
		assertEquals(1, photos.getAdapter().getCount());
		View video = row(photos, 0);
		assertEquals("v", text(video, R.id.tv_name));
		assertEquals(View.VISIBLE, video.findViewById(R.id.ll_video).getVisibility());
		assertEquals("00:01:05", text(video, R.id.tv_duration));
	}
}
