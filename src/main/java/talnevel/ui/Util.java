/*
 * Static helpers that share an item, read and format its size, spot a pick request and rotate a
 * bitmap; none of them keeps state.
 */
package talnevel.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.ParcelFileDescriptor;

import talnevel.gallery.IImage;

public class Util {
	/**
	 * Offers the item to the apps that take ACTION_SEND of its MIME type.
	 */
	public static void shareImage(Context context, IImage image) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(image.getMimeType());
		intent.putExtra(Intent.EXTRA_STREAM, image.fullSizeImageUri());
		context.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * The item's file size in bytes as the media provider opens it, or 0 when it can't be opened.
	 */
	public static long getFileSize(IImage image, ContentResolver cr) {
		try {
			// Any exception on the way, a null descriptor's NullPointerException included, gives
			// 0, so 0 can also mean the item couldn't be opened.
			ParcelFileDescriptor fd = cr.openFileDescriptor(image.fullSizeImageUri(), "r");
			try {
				return fd.getStatSize();
			} finally {
				fd.close();
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * E.g. "512 B", "1.5 KB", "2.0 MB".
	 */
	public static String getFileSizeAsStr(long size) {
		// Binary units: 1023 gives "1023 B", 1536 gives 1536/1024.0 = 1.5, so "1.5 KB", and
		// 1048576 gives "1.0 MB". %.1f follows the default locale, so the decimal mark can be a
		// comma.
		if (size < 1024) {
			return size + " B";
		} else if (size < 1024 * 1024) {
			return String.format("%.1f KB", size / 1024.0);
		}
		return String.format("%.1f MB", size / (1024.0 * 1024));
	}

	public static boolean isPickIntent(Intent intent) {
		// Comparing constant-first makes a null action false instead of throwing.
		return Intent.ACTION_PICK.equals(intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(intent.getAction());
	}

	/**
	 * A copy turned by degrees clockwise; recycle frees the source.
	 */
	public static Bitmap rotate(Bitmap source, int degrees, boolean recycle) {
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		// With filter true the turn is smoothed; a quarter turn of a 1600x800 source gives
		// 800x1600.
		Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		// createBitmap can return source itself, for example at 0 degrees, and recycling it then
		// would free the bitmap being returned.
		if (recycle && rotated != source) {
			source.recycle();
		}
		return rotated;
	}
}
