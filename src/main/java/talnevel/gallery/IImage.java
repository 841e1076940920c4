/*
 * A read-only view of one media item, photo or video: its provider metadata, its content URI and
 * bitmaps made on demand. In Image, fullSizeBitmap and thumbBitmap decode from the file on every
 * call, so ImageLoader and ImageGetter call them on worker threads.
 */
package talnevel.gallery;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;

/**
 * One photo or video of the device's media provider.
 */
public interface IImage {
	String getTitle();

	String getDataPath();

	/**
	 * Milliseconds since the epoch.
	 */
	long getDateTaken();

	/**
	 * In Image, width and height are the provider row's values, read once, not measured from the
	 * file.
	 */
	int getWidth();

	int getHeight();

	String getMimeType();

	/**
	 * The play time as display text, e.g. "00:01:05"; empty for a photo.
	 */
	String getDuration();

	Uri fullSizeImageUri();

	/**
	 * Decodes the file, halving it while the shorter side stays at least minSideLength and while
	 * it has more than maxNumberOfPixels pixels; -1 lifts either bound. Null when it can't be read.
	 */
	Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels);

	/**
	 * A thumbnail within size: MICRO_KIND crops to exactly that size, MINI_KIND keeps the aspect.
	 */
	Bitmap thumbBitmap(Point size, int kind);
}
