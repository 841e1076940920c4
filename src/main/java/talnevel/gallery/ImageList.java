/*
 * Queries each table URI in turn with an optional bucket filter, turns every row into an Image and
 * records each row's bucket id and name. When all tables have been read, the combined list is
 * sorted once by date taken, so items from different tables interleave by date. All work happens
 * in the constructor, and later calls only read the list and the map.
 */
package talnevel.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The rows of one or more media provider tables, read at construction and merged by date taken.
 */
public class ImageList implements IImageList {
	/**
	 * Filled and sorted once in the constructor, then only read.
	 */
	private ArrayList<IImage> m_images = new ArrayList<IImage>();
	/**
	 * Bucket id to display name; a bucket met in several rows or tables is stored once, and the
	 * last name read wins.
	 */
	private HashMap<String, String> m_buckets = new HashMap<String, String>();

	/**
	 * Reads every table of baseUris (MediaStore's content://media/VOLUME/images|video/media) in
	 * the given bucket, or in all when bucketId is null; newest first when descending.
	 */
	public ImageList(ContentResolver cr, ArrayList<Uri> baseUris, String bucketId, boolean descending) {
		// The bucket id goes in as a bound argument, not into the selection text; a null selection
		// and null args select every row.
		String selection = bucketId == null ? null : MediaStore.MediaColumns.BUCKET_ID + " = ?";
		String[] args = bucketId == null ? null : new String[] { bucketId };
		for (int i = 0; i < baseUris.size(); ++i) {
			Cursor cursor = cr.query(baseUris.get(i), null, selection, args, null);
			// A table the resolver can't query yields null and is skipped, so the list may end up
			// empty.
			if (cursor == null) {
				continue;
			}
			try {
				while (cursor.moveToNext()) {
					m_images.add(new Image(baseUris.get(i), cursor));
					m_buckets.put(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID)),
							cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)));
				}
			} finally {
				// In finally, so the cursor is closed even when a missing column throws in Image
				// or getColumnIndexOrThrow.
				cursor.close();
			}
		}
		Comparator<IImage> byDate = new Comparator<IImage>() {
			@Override
			public int compare(IImage lhs, IImage rhs) {
				return Long.compare(lhs.getDateTaken(), rhs.getDateTaken());
			}
		};
		// Collections.sort is stable and reverseOrder still returns 0 for equal dates, so items
		// taken in the same millisecond keep the order of baseUris and of their table's rows in
		// either direction.
		Collections.sort(m_images, descending ? Collections.reverseOrder(byDate) : byDate);
	}

	@Override
	public boolean isEmpty() {
		return m_images.isEmpty();
	}

	@Override
	public int getCount() {
		return m_images.size();
	}

	@Override
	public IImage getImageAt(int i) {
		return m_images.get(i);
	}

	@Override
	public HashMap<String, String> getBucketIds() {
		// The list's own map is returned, so the caller's changes show in later calls.
		return m_buckets;
	}
}
