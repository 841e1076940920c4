/*
 * Prepares the device side that the gallery reads: mounted storage with a chosen amount of free
 * space, and a media provider holding real files. Files are written to disk first and then
 * inserted through the content resolver, which sends each row to the image or the video table.
 * waitFor pumps the main looper while the app's background loading runs.
 */
package talnevel.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

import mediaprovider.MediaProvider;

/**
 * The host's part, shared by the tests and the start command: the media provider stand-in, real
 * files in it, the storage figures, and waiting for the app's background work.
 */
public class MediaFixture {
	/**
	 * Registered under the authority media, so content resolver calls on MediaStore URIs reach
	 * this provider; each fixture builds a new one.
	 */
	public final MediaProvider m_provider = Robolectric.setupContentProvider(MediaProvider.class, "media");

	public MediaFixture(long availableBytes) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// StatFs takes block counts as int, so the bytes are rounded down to whole blocks and
		// capped at Integer.MAX_VALUE blocks.
		int blocks = (int) Math.min(Integer.MAX_VALUE, availableBytes / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	public Uri insert(File file, ContentValues values) {
		values.put(MediaStore.MediaColumns.DATA, file.getPath());
		// A DURATION key alone sends the row to the video table, even when the duration is 0.
		boolean isVideo = values.containsKey(MediaStore.Video.VideoColumns.DURATION);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(isVideo
				? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * A real JPEG of the given size, taken at dateTaken.
	 */
	public Uri addImage(File folder, String name, int width, int height, long dateTaken) throws IOException {
		File file = new File(folder, name + ".jpg");
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		ContentValues values = new ContentValues();
		// The provider copies the given values over the ones it reads from the file, so this date
		// replaces the file's modification time.
		values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
		return insert(file, values);
	}

	/**
	 * A video whose frame the device's decoder (Robolectric's shadow) gives.
	 */
	public Uri addVideo(File folder, String name, int width, int height, long durationMs, long dateTaken) throws IOException {
		File file = new File(folder, name + ".mp4");
		file.getParentFile().mkdirs();
		// These bytes are not a decodable video; the frame comes from the shadow retriever, which
		// is registered for this path at time 0.
		Files.write(file.toPath(), new byte[1000]);
		ShadowMediaMetadataRetriever.addFrame(file.getPath(), 0, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
		values.put(MediaStore.MediaColumns.WIDTH, width);
		values.put(MediaStore.MediaColumns.HEIGHT, height);
		values.put(MediaStore.Video.VideoColumns.DURATION, durationMs);
		return insert(file, values);
	}

	/**
	 * Runs the main looper until done says so, for at most ten seconds.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(5);
			// The sleep lets background threads move on, and idling then runs what they posted to
			// the main thread; done is checked first, so a condition that already holds returns at
			// once.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public void close() {
		m_provider.shutdown();
	}
}
