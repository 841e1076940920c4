// Stand-in for the device's media provider (authority "media"), which only a device has: SQLite
// tables of images and videos with the MediaStore columns that the gallery reads, over the real
// files. The start command and the tests register it under Robolectric; the app's manifest doesn't.
package mediaprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves content://media/VOLUME/images/media[/ID] and content://media/VOLUME/video/media[/ID].
 */
public class MediaProvider extends ContentProvider {
	private SQLiteOpenHelper m_helper;

	@Override
	public boolean onCreate() {
		// The helper is given no file name, so the tables live in memory and vanish when shutdown
		// closes them, while the device's provider keeps its rows in a database file.
		m_helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String table : new String[] { "images", "video" }) {
					db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT,"
							+ " _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER,"
							+ " datetaken INTEGER, date_added INTEGER, date_modified INTEGER, width INTEGER, height INTEGER,"
							+ " bucket_id TEXT, bucket_display_name TEXT, duration INTEGER)");
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public void shutdown() {
		m_helper.close();
	}

	private static String table(Uri uri) {
		// Only the images and video tables exist here, so URIs that the device's provider also
		// serves, such as thumbnails or audio, fail.
		return uri.getPathSegments().get(1);
	}

	/**
	 * The uri's volume and id, ANDed with the caller's selection.
	 */
	private static String where(Uri uri, String selection) {
		String where = "volume_name = ?";
		if (uri.getPathSegments().size() > 3) {
			where += " AND _id = ?";
		}
		return selection == null ? where : where + " AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		args.add(uri.getPathSegments().get(0));
		if (uri.getPathSegments().size() > 3) {
			args.add(uri.getLastPathSegment());
		}
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		return args.toArray(new String[0]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return m_helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// For a collection URI this gives the first row's MIME type, or null when the table is
		// empty, whereas the device's provider gives the directory type
		// vnd.android.cursor.dir/image.
		Cursor cursor = query(uri, new String[] { MediaStore.MediaColumns.MIME_TYPE }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Fills in from the file what the values don't give: names, MIME type, size, dates, bucket and
	 * an image's width and height.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues given) {
		ContentValues values = new ContentValues();
		File file = new File(given.getAsString(MediaStore.MediaColumns.DATA));
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
		values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		values.put(MediaStore.MediaColumns.BUCKET_ID, Integer.toString(file.getParent().toLowerCase().hashCode()));
		values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
		if (table(uri).equals("images")) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			values.put(MediaStore.MediaColumns.WIDTH, options.outWidth);
			values.put(MediaStore.MediaColumns.HEIGHT, options.outHeight);
		}
		values.putAll(given);
		values.put("volume_name", uri.getPathSegments().get(0));
		long id = m_helper.getWritableDatabase().insert(table(uri), null, values);
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Removes the rows and, as the device's provider does, their files.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
		try {
			while (cursor.moveToNext()) {
				new File(cursor.getString(0)).delete();
			}
		} finally {
			cursor.close();
		}
		return m_helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return m_helper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor cursor = query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
		} finally {
			cursor.close();
		}
	}
}
