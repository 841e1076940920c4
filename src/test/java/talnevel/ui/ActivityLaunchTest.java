/*
 * Runs ActivityLaunch under Robolectric against media that MediaFixture writes into a temporary
 * folder, each item returning its content URI and dated relative to today's local midnight. Tests
 * launch the activity and wait for its launch progress bar to hide. They then bind list rows
 * through the adapters, click views, drive the lifecycle through m_controller, and read results
 * from shadows: toasts, dialogs, started intents and logs. Background loads are awaited through a
 * view's state or by waiting for worker threads to end without running the main looper, so a
 * result can be held back while the UI changes under it.
 */
package talnevel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.ListPreference;
import android.widget.ImageView;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import talnevel.gallery.IImage;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityLaunchTest {
	/**
	 * One hour in milliseconds; items sit at m_today plus or minus whole hours.
	 */
	private static final long HOUR = 3600 * 1000;

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	MediaFixture m_media;
	/**
	 * The latest launch, kept so tests can pause, resume or destroy it.
	 */
	ActivityController<ActivityLaunch> m_controller;
	/**
	 * Local midnight at the start of today, in milliseconds.
	 */
	long m_today;

	@Before
	public void setUp() {
		m_media = new MediaFixture(1L << 30);
		// Clearing the time fields of the current time: m_today + 2 * HOUR is 02:00 today and
		// m_today - 14 * HOUR is 10:00 yesterday.
		Calendar midnight = new GregorianCalendar();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		m_today = midnight.getTimeInMillis();
	}

	@After
	public void tearDown() {
		// Runs after every test, failed ones included.
		m_media.close();
	}

	/**
	 * Today: "b" (02:00, 1600x1200, Camera) and "a" (01:00, 640x480, Screens); yesterday the video
	 * "v" (10:00, 320x240, 65 s, Movies).
	 */
	Uri[] addTwoDays() throws Exception {
		// The URIs come back in the order b, a, v, so tests use uris[0] for b, uris[1] for a and
		// uris[2] for v.
		File root = m_folder.getRoot();
		return new Uri[] {
				m_media.addImage(new File(root, "Camera"), "b", 1600, 1200, m_today + 2 * HOUR),
				m_media.addImage(new File(root, "Screens"), "a", 640, 480, m_today + HOUR),
				m_media.addVideo(new File(root, "Movies"), "v", 320, 240, 65000, m_today - 14 * HOUR) };
	}

	ActivityLaunch launch(Intent intent) throws Exception {
		// setup takes the activity through create, start, postCreate, resume and visible; the wait
		// then covers the load that ends by hiding pb_launch.
		m_controller = Robolectric.buildActivity(ActivityLaunch.class, intent).setup();
		final ActivityLaunch activity = m_controller.get();
		MediaFixture.waitFor(() -> activity.findViewById(R.id.pb_launch).getVisibility() == View.INVISIBLE);
		return activity;
	}

	static View row(ListView list, int position) {
		// No convertView is passed, so each call inflates a new row and binds it from the
		// adapter's current data.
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
		// Two day rows, newest first: today holds a and b, yesterday holds v.
		assertEquals(2, dates.getAdapter().getCount());
		Calendar yesterday = new GregorianCalendar();
		yesterday.setTimeInMillis(m_today - HOUR);
		View day = row(dates, 1);
		// Calendar.MONTH counts from 0, hence the + 1; m_today - HOUR is 23:00 yesterday, so it
		// names yesterday's date.
		assertEquals(String.format("%d/%d/%d", yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1,
				yesterday.get(Calendar.DATE)), text(day, R.id.tv_date));
		assertEquals("1", text(day, R.id.tv_count));
		// tv_day reads 1 on yesterday's row and 0 on today's.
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
		// Worked out with the KB branch of Util.getFileSizeAsStr, which holds while the written
		// a.jpg is between 1024 bytes and 1 MiB.
		assertEquals(String.format("%.1f KB", bytes / 1024.0), text(first, R.id.tv_size));
		assertEquals("640x480", text(first, R.id.tv_dimensions));
		// a was placed at m_today + HOUR.
		assertEquals("01:00:00 AM", text(first, R.id.tv_time));
		assertEquals(View.GONE, first.findViewById(R.id.ll_video).getVisibility());
		assertEquals("b", text(row(photos, 1), R.id.tv_name));
	}

	@Test
	public void tappingAnotherDayShowsItsRows() throws Exception {
		addTwoDays();
		// The video's frame can't be read now, so no thumbnail of its own fills its row.
		ShadowMediaMetadataRetriever.reset();
		ActivityLaunch activity = launch(null);
		ListView dates = list(activity, R.id.lv_dateinfo);
		ListView photos = list(activity, R.id.lv_photos);
		// Back on the newest day, its first row loads afresh, and the other day is tapped before
		// that load is handed on: the old day's thumbnail must not show on the video's row.
		dates.performItemClick(row(dates, 1), 1, 0);
		dates.performItemClick(row(dates, 0), 0, 0);
		row(photos, 0);
		// The load started by binding row 0 ends without the main looper running, so its result is
		// posted but not yet handled when the day changes.
		waitForThreads("Thumbnail Loader");
		dates.performItemClick(row(dates, 1), 1, 0);
		// Runs the held-back result now, after the switch back to yesterday.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, photos.getAdapter().getCount());
		View video = row(photos, 0);
		// v's frame can't be decoded after the reset, so only a stale bitmap could fill this row.
		assertNull(((ImageView) video.findViewById(R.id.iv_photo)).getDrawable());
		assertEquals("v", text(video, R.id.tv_name));
		assertEquals(View.VISIBLE, video.findViewById(R.id.ll_video).getVisibility());
		// The 65000 ms from addTwoDays, formatted by Image.getDuration.
		assertEquals("00:01:05", text(video, R.id.tv_duration));
	}

	/**
	 * Waits, without running the main looper, until the app's threads of that name have ended.
	 */
	static void waitForThreads(String name) throws InterruptedException {
		// Polls every 5 ms over all live threads by name; it returns at once when no such thread
		// is running and never returns if one doesn't end.
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name))) {
			Thread.sleep(5);
		}
	}

	static Bitmap shownBitmap(View row) {
		// Throws if the row shows no image or a drawable that isn't a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.iv_photo)).getDrawable()).getBitmap();
	}

	/**
	 * Binds the row, waits for its thumbnail and binds it again.
	 */
	static View loadedRow(ListView list, int position) throws Exception {
		final View row = row(list, position);
		// Each check binds a fresh row; pb_thumbnail is hidden once that row's load is done.
		MediaFixture.waitFor(() -> row(list, position).findViewById(R.id.pb_thumbnail).getVisibility() == View.INVISIBLE);
		return row(list, position);
	}

	static List<String> titles(List<IImage> images) {
		return images.stream().map(IImage::getTitle).collect(Collectors.toList());
	}

	@Test
	public void settingsResortTheRowsAndReloadThumbnailsAtTheNewQuality() throws Exception {
		addTwoDays();
		ActivityLaunch activity = launch(null);
		ListView photos = list(activity, R.id.lv_photos);
		// Robolectric's 320x470 screen is the small tier: High makes a MINI_KIND of 400 at most.
		Bitmap thumb = shownBitmap(loadedRow(photos, 1));
		// If the size is 400 on each side, b at 1600x1200 decodes at sample 2 as 800x600 and
		// scales by min(400/800, 400/600) = 0.5 to 400x300.
		assertEquals(400, thumb.getWidth());
		assertEquals(300, thumb.getHeight());

		shadowOf(activity).clickMenuItem(R.id.item_settings);
		assertEquals(ActivitySettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The launch screen is paused while ActivitySettings changes the three preferences, and
		// resumed afterwards.
		m_controller.pause();
		ActivityController<ActivitySettings> settings = Robolectric.buildActivity(ActivitySettings.class).setup();
		((ListPreference) settings.get().findPreference("sortby")).setValue("Title");
		((ListPreference) settings.get().findPreference("sortorder")).setValue("Descending");
		((ListPreference) settings.get().findPreference("quality")).setValue("Low");
		settings.pause();
		m_controller.resume();
		// Waits for the new quality to take effect before any row is checked.
		MediaFixture.waitFor(() -> GlobalSettings.instance().getThumbnailSize().x == 128);
		// Title descending puts b before a.
		assertEquals("b", text(row(photos, 0), R.id.tv_name));
		thumb = shownBitmap(loadedRow(photos, 0));
		// A square 128x128 from a 4:3 source is a crop to exact size, which Image.thumbBitmap does
		// for MICRO_KIND.
		assertEquals(128, thumb.getWidth());
		assertEquals(128, thumb.getHeight());
	}

	@Test
	public void eachSortFieldAndOrder() throws Exception {
		File root = m_folder.getRoot();
		// All three fall on today. By time they run z (01:00), a (02:00), m (03:00); by folder
		// Alpha, Mid, Zeta gives z, a, m; by dimensions m (100), a (200), z (300).
		m_media.addImage(new File(root, "Zeta"), "m", 100, 100, m_today + 3 * HOUR);
		m_media.addImage(new File(root, "Alpha"), "z", 300, 300, m_today + HOUR);
		m_media.addImage(new File(root, "Mid"), "a", 200, 200, m_today + 2 * HOUR);
		ActivityLaunch activity = launch(null);
		// keys.get(0) is today, the only day.
		ArrayList<Long> keys = new ArrayList<Long>(activity.m_mapDateVsImage.keySet());
		String[][] cases = {
				{ "Time", "Ascending", "z", "a", "m" }, { "Time", "Descending", "m", "a", "z" },
				{ "Title", "Ascending", "a", "m", "z" }, { "Title", "Descending", "z", "m", "a" },
				{ "Folder", "Ascending", "z", "a", "m" }, { "Folder", "Descending", "m", "a", "z" },
				{ "Dimensions", "Ascending", "m", "a", "z" }, { "Dimensions", "Descending", "z", "a", "m" },
				{ "Unknown", "Ascending", "z", "a", "m" } };
		for (String[] c : cases) {
			// The third entry is the quality. Each case sorts the same day's list in place, and
			// the result is read back from the map.
			activity.sortDataBasedOnPreferences(keys, activity.m_mapDateVsImage, new ArrayList<String>(Arrays.asList(c[0], c[1], "High")));
			assertEquals(c[0] + " " + c[1], Arrays.asList(c[2], c[3], c[4]), titles(activity.m_mapDateVsImage.get(keys.get(0))));
		}
	}

	static void answer(int button) {
		// Idles the main looper so the button's click handler, and whatever it posts, runs before
		// the checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deleteAsksThenRemovesTheRowAndTheEmptiedDay() throws Exception {
		Uri[] uris = addTwoDays();
		ActivityLaunch activity = launch(null);
		ListView dates = list(activity, R.id.lv_dateinfo);
		ListView photos = list(activity, R.id.lv_photos);

		row(photos, 0).findViewById(R.id.ib_delete).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Negative dismisses the dialog and removes nothing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(2, photos.getAdapter().getCount());
		assertTrue(new File(m_folder.getRoot(), "Screens/a.jpg").exists());

		row(photos, 0).findViewById(R.id.ib_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Deleted: a", ShadowToast.getTextOfLatestToast());
		// A layout before the refresh finds the rows that the adapters last reported.
		photos.layout(0, 0, 320, 470);
		// Two rows are still laid out until the refresh runs.
		assertEquals(2, photos.getChildCount());
		// 200 ms of main-looper time lets the delayed refresh run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(1, photos.getAdapter().getCount());
		assertEquals("b", text(row(photos, 0), R.id.tv_name));
		assertFalse(new File(m_folder.getRoot(), "Screens/a.jpg").exists());

		// Gone from the provider behind the app's back: the delete removes nothing.
		activity.getContentResolver().delete(uris[0], null, null);
		row(photos, 0).findViewById(R.id.ib_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Error Deleting: b", ShadowToast.getTextOfLatestToast());
		assertEquals(1, photos.getAdapter().getCount());

		// Yesterday holds only v, so deleting it empties the day.
		dates.performItemClick(row(dates, 1), 1, 0);
		row(photos, 0).findViewById(R.id.ib_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(1, dates.getAdapter().getCount());
		// The selected-day tag returns to 0, today, whose one remaining row is b.
		assertEquals(0, dates.getTag());
		assertEquals("b", text(row(photos, 0), R.id.tv_name));
	}

	@Test
	public void lowStorageToastsOnlyBelowTwoMebibytes() throws Exception {
		addTwoDays();
		launch(null);
		// Gives the storage check time to post before the looper runs, and no toast is expected.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		// The first launch is torn down so that the second starts fresh with the new stats.
		m_controller.pause().stop().destroy();
		// Registers 100 total, free and available blocks for external storage, which the test
		// expects to fall below the threshold.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
		launch(null);
		MediaFixture.waitFor(() -> "Not enough space".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void adsFollowTheLifecycle() throws Exception {
		launch(null);
		m_controller.pause();
		// finish comes before stop and destroy, so the activity is finishing when they run.
		m_controller.get().finish();
		m_controller.stop().destroy();
		List<String> log = ShadowLog.getLogs().stream().filter(l -> l.tag.equals("AppTracker") || l.tag.equals("AdController"))
				.map(l -> l.msg).collect(Collectors.toList());
		// Expected order: the tracker session starts, the ad is loaded, destroyed and loaded again
		// during launch, then resume and pause, the session is closed with true, and the final
		// destroy.
		assertEquals(Arrays.asList("startSession YOUR_APPTRACKER_API_KEY", "loadAd YOUR_AD_SECTION_ID", "destroyAd YOUR_AD_SECTION_ID",
				"loadAd YOUR_AD_SECTION_ID",
				"resume", "pause", "closeSession true", "destroyAd YOUR_AD_SECTION_ID"), log);
	}

	@Test
	public void appsMenuOpensTheAppsScreenWithItsOwnAd() throws Exception {
		ActivityLaunch activity = launch(null);
		shadowOf(activity).clickMenuItem(R.id.item_apps);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityApps.class.getName(), started.getComponent().getClassName());
		// Builds the started screen from the same intent and then destroys it, so both its load
		// and its destroy are logged.
		Robolectric.buildActivity(ActivityApps.class, started).setup().destroy();
		List<String> log = ShadowLog.getLogsForTag("AdController").stream().map(l -> l.msg).collect(Collectors.toList());
		assertTrue(log.containsAll(Arrays.asList("loadAd YOUR_APPS_SECTION_ID", "destroyAd YOUR_APPS_SECTION_ID")));
	}

	static Intent sent(ActivityLaunch activity) {
		// Util.shareImage wraps the send intent in a chooser, so the send intent is read back from
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void shareFromARowOffersItsUriAndType() throws Exception {
		Uri[] uris = addTwoDays();
		ActivityLaunch activity = launch(null);
		// Row 1 in the default ascending time sort is b, hence uris[0].
		row(list(activity, R.id.lv_photos), 1).findViewById(R.id.ib_share).performClick();
		Intent send = sent(activity);
		assertEquals(uris[0], send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("image/jpeg", send.getType());
	}

	@Test
	public void pickModeReturnsTheTappedItem() throws Exception {
		Uri[] uris = addTwoDays();
		// return-data asks for a bitmap in the result's "data" extra as well as the URI.
		ActivityLaunch activity = launch(new Intent(Intent.ACTION_PICK).setType("image/*").putExtra("return-data", true));
		// Row 0 is a, hence uris[1].
		row(list(activity, R.id.lv_photos), 0).findViewById(R.id.iv_photo).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(uris[1], result.getData());
		Bitmap data = result.getParcelableExtra("data");
		assertEquals(320, data.getWidth());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRowWhoseLoadNeverStartedIsInvalid() throws Exception {
		addTwoDays();
		ActivityLaunch activity = launch(null);
		ListView dates = list(activity, R.id.lv_dateinfo);
		View stale = row(list(activity, R.id.lv_photos), 0);
		// Another day drops the thumbnails; the old row's image is tapped before it is bound again.
		dates.performItemClick(row(dates, 1), 1, 0);
		// The stale view still belongs to the first day.
		stale.findViewById(R.id.iv_photo).performClick();
		assertEquals(activity.getString(R.string.image_is_invalid), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	static FullSizePhotoDialog open(ListView photos, int position, String title) throws Exception {
		// Clicks the row's image, expects the full-size dialog to be showing, and waits until it
		// shows the given title with its progress bar hidden.
		row(photos, position).findViewById(R.id.iv_photo).performClick();
		FullSizePhotoDialog dialog = (FullSizePhotoDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		waitForImage(dialog, title);
		return dialog;
	}

	static void waitForImage(FullSizePhotoDialog dialog, String title) throws Exception {
		MediaFixture.waitFor(() -> text(dialog.getWindow().getDecorView(), R.id.tv_title).equals(title)
				&& dialog.findViewById(R.id.pb_full_photo).getVisibility() == View.INVISIBLE);
	}

	static boolean fling(View view, float dx) {
		long t = SystemClock.uptimeMillis();
		// Down at x 150, a halfway move after 20 ms and up at 150 + dx after 40 ms, all at y 200.
		// Positive dx pages back and negative pages forward, as the dialog test shows. Returns
		// whether the view consumed the up event.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150 + dx / 2, 200, 0));
		return view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150 + dx, 200, 0));
	}

	@Test
	public void fullSizeDialogPagesRotatesShowsDetailsSharesAndRecycles() throws Exception {
		Uri[] uris = addTwoDays();
		ActivityLaunch activity = launch(null);
		FullSizePhotoDialog dialog = open(list(activity, R.id.lv_photos), 1, "b");
		// b is row 1 of two, so the counter reads 2/2.
		assertEquals("2/2", text(dialog.getWindow().getDecorView(), R.id.tv_counter));
		ImageView photo = (ImageView) dialog.findViewById(R.id.iv_full_size_photo);
		Bitmap full = (Bitmap) photo.getTag();
		// Had this come through fullSizeBitmap with a pixel cap below 1600 * 1200 = 1920000, the
		// width would have been halved to 800.
		assertEquals(1600, full.getWidth());

		fling(photo, 200);
		waitForImage(dialog, "a");
		assertEquals("1/2", text(dialog.getWindow().getDecorView(), R.id.tv_counter));
		// At the first item a further back fling leaves the counter at 1/2.
		fling(photo, 200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/2", text(dialog.getWindow().getDecorView(), R.id.tv_counter));
		fling(photo, -200);
		waitForImage(dialog, "b");

		Bitmap shown = (Bitmap) photo.getTag();
		dialog.findViewById(R.id.ib_cw).performClick();
		// Rotating replaces the tag bitmap, and a quarter turn swaps width and height.
		MediaFixture.waitFor(() -> photo.getTag() != shown);
		Bitmap rotated = (Bitmap) photo.getTag();
		assertEquals(shown.getHeight(), rotated.getWidth());
		assertEquals(shown.getWidth(), rotated.getHeight());

		dialog.findViewById(R.id.ib_details).performClick();
		ListView details = (ListView) dialog.findViewById(R.id.lv_details);
		assertEquals(View.VISIBLE, details.getVisibility());
		assertEquals(Arrays.asList("Name", "Path", "Media Type", "DateTime", "Width", "Height", "FileSize"), keys(details));
		// Row 4 is Width.
		assertEquals("1600", text(details.getAdapter().getView(4, null, details), R.id.tv_value));
		dialog.findViewById(R.id.ib_details).performClick();
		assertEquals(View.INVISIBLE, details.getVisibility());

		dialog.findViewById(R.id.ib_share).performClick();
		assertEquals(uris[0], sent(activity).getParcelableExtra(Intent.EXTRA_STREAM));

		dialog.dismiss();
		// Dismissing recycles the bitmap that was shown before rotating.
		assertTrue(shown.isRecycled());
	}

	static List<String> keys(ListView details) {
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < details.getAdapter().getCount(); ++i) {
			// The adapter items are the key strings themselves.
			keys.add((String) details.getAdapter().getItem(i));
		}
		return keys;
	}

	@Test
	public void videoInTheDialogPlaysInTheFramesOrientation() throws Exception {
		Uri[] uris = addTwoDays();
		// w is 240x320, taller than wide, at 11:00 yesterday, after v at 10:00, so yesterday's
		// ascending list is v then w.
		m_media.addVideo(new File(m_folder.getRoot(), "Movies"), "w", 240, 320, 1000, m_today - 13 * HOUR);
		ActivityLaunch activity = launch(null);
		ListView dates = list(activity, R.id.lv_dateinfo);
		dates.performItemClick(row(dates, 1), 1, 0);
		FullSizePhotoDialog dialog = open(list(activity, R.id.lv_photos), 0, "v");
		View play = dialog.findViewById(R.id.ib_play_video);
		assertEquals(View.VISIBLE, play.getVisibility());
		dialog.findViewById(R.id.ib_details).performClick();
		// A video's details have Duration at index 7, after the seven keys a photo shows.
		assertEquals("Duration", keys((ListView) dialog.findViewById(R.id.lv_details)).get(7));
		play.performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(uris[2], view.getData());
		// v is 320x240, wider than tall, so the player is asked for landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, view.getIntExtra("android.intent.extra.screenOrientation", -1));
		dialog.dismiss();

		// Flung, before v's load is handed on, to w, whose frame can't be read now: v mustn't show as w.
		row(list(activity, R.id.lv_photos), 0).findViewById(R.id.iv_photo).performClick();
		dialog = (FullSizePhotoDialog) ShadowDialog.getLatestDialog();
		// Lets v's load finish without the main looper running, so its result waits in the queue.
		waitForThreads("Image Getter");
		ShadowMediaMetadataRetriever.reset();
		fling(dialog.findViewById(R.id.iv_full_size_video), -200);
		// w's load fails after the reset; the idle then runs v's held-back result, which must be
		// dropped because the dialog has moved on to w.
		waitForThreads("Image Getter");
		shadowOf(Looper.getMainLooper()).idle();
		// No tag means neither v's frame nor any other bitmap was set on the video view.
		assertNull(dialog.findViewById(R.id.iv_full_size_video).getTag());
	}
}
