/*
 * Wraps one provider row. The constructor copies the columns it needs from the cursor's current
 * position, so the cursor can move on or close afterwards. Photos are decoded from the file path
 * with a power-of-two sample worked out from the bounds alone, and videos give their first frame
 * instead. thumbBitmap builds on fullSizeBitmap, then crops or scales down, recycling the larger
 * bitmap it doesn't return.
 */
package talnevel.gallery;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import talnevel.ui.ImageManager;

/**
 * A row of the media provider's image or video table, read once from its cursor.
 */
public class Image implements IImage {
	private Uri m_uri;
	private String m_dataPath;
	private String m_title;
	private String m_mimeType;
	private long m_dateTaken;
	private int m_width;
	private int m_height;
	private long m_durationMs;
	private boolean m_isVideo;

	/**
	 * The cursor must be on a row that has every column read here, and video rows need DURATION
	 * too; getColumnIndexOrThrow throws IllegalArgumentException otherwise. The row's _ID is
	 * appended to the table's base URI.
	 */
	Image(Uri baseUri, Cursor cursor) {
		m_uri = ContentUris.withAppendedId(baseUri, cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
		m_dataPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
		m_title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));
		m_mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
		m_dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN));
		m_width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH));
		m_height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT));
		// Runs after m_uri is set, because ImageManager.isVideo reads the second path segment of
		// fullSizeImageUri(), which is "video" for rows of a video table.
		m_isVideo = ImageManager.isVideo(this);
		if (m_isVideo) {
			m_durationMs = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
		}
	}

	@Override
	public String getTitle() {
		return m_title;
	}

	@Override
	public String getDataPath() {
		return m_dataPath;
	}

	@Override
	public long getDateTaken() {
		return m_dateTaken;
	}

	@Override
	public int getWidth() {
		return m_width;
	}

	@Override
	public int getHeight() {
		return m_height;
	}

	@Override
	public String getMimeType() {
		return m_mimeType;
	}

	@Override
	public String getDuration() {
		if (!m_isVideo) {
			return "";
		}
		// Whole seconds, truncated, split into hours, minutes and seconds: 65000 ms gives 65 s, so
		// 0 h, 65 / 60 % 60 = 1 min and 65 % 60 = 5 s, which makes "00:01:05". Hours aren't
		// capped, so 100 h or more prints three digits.
		long seconds = m_durationMs / 1000;
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	@Override
	public Uri fullSizeImageUri() {
		return m_uri;
	}

	@Override
	public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels) {
		// Videos ignore both bounds and return the first frame at its own size.
		if (m_isVideo) {
			return videoFrame();
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds only the header is read: decodeFile returns null but fills
		// outWidth and outHeight, which stay non-positive for a file that can't be decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(m_dataPath, options);
		int w = options.outWidth;
		int h = options.outHeight;
		if (w <= 0 || h <= 0) {
			return null;
		}
		// Doubles sample while one more halving still keeps the shorter side at least
		// minSideLength, or while the current size is over the pixel cap. Example: 1600x1200 with
		// minSideLength 400 gives 1200/2 = 600 ≥ 400, so 2, then 1200/4 = 300 < 400 stops at 2, an
		// 800x600 result. With a cap of 1048576 instead, 1600*1200 = 1920000 is over and 800*600 =
		// 480000 isn't, again 2. The long cast keeps the product from overflowing int.
		int sample = 1;
		while ((minSideLength != -1 && Math.min(w, h) / (sample * 2) >= minSideLength)
				|| (maxNumberOfPixels != -1 && (long) (w / sample) * (h / sample) > maxNumberOfPixels)) {
			sample *= 2;
		}
		// A fresh Options, so this second pass decodes pixels rather than only the bounds.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(m_dataPath, options);
	}

	@Override
	public Bitmap thumbBitmap(Point size, int kind) {
		// The largest sample that still leaves the shorter side at least the thumbnail's size.
		Bitmap source = fullSizeBitmap(Math.max(size.x, size.y), -1);
		if (source == null) {
			return null;
		}
		// ThumbnailUtils scales and centre-crops to exactly size.x by size.y, and
		// OPTIONS_RECYCLE_INPUT recycles source unless it is the bitmap returned.
		if (kind == MediaStore.Images.Thumbnails.MICRO_KIND) {
			return ThumbnailUtils.extractThumbnail(source, size.x, size.y, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		// The largest factor that fits both sides inside size, which keeps the aspect: 800x600
		// into 400x400 gives min(0.5, 0.667) = 0.5, so 400x300. A factor of 1 or more returns the
		// source as it is, never enlarged.
		float scale = Math.min((float) size.x / source.getWidth(), (float) size.y / source.getHeight());
		if (scale >= 1) {
			return source;
		}
		// Math.max keeps each side at least one pixel for very thin images.
		Bitmap thumb = Bitmap.createScaledBitmap(source,
				Math.max(1, Math.round(source.getWidth() * scale)),
				Math.max(1, Math.round(source.getHeight() * scale)), true);
		// The decoded source is freed here because only the scaled copy goes to the caller.
		source.recycle();
		return thumb;
	}

	/**
	 * The frame nearest the start of the video, or null when the path can't be set as a data
	 * source or the retriever throws. The retriever is released on every path, and a failed
	 * release is ignored.
	 */
	private Bitmap videoFrame() {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(m_dataPath);
			return retriever.getFrameAtTime(0);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing left to free
			}
		}
	}
}
