/*
 * Turns a mask of media kinds into the provider's table URIs and hands them to ImageList. It also
 * tells whether an item is a video and whether external storage is mounted.
 */
package talnevel.ui;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.ArrayList;

import talnevel.gallery.IImage;
import talnevel.gallery.IImageList;
import talnevel.gallery.ImageList;

/**
 * Makes the media lists that the screens show.
 */
public class ImageManager {
	/**
	 * Bit flags that combine: 5 takes both images and videos. SORT_DESCENDING is a sort value, not
	 * part of the mask.
	 */
	public static final int INCLUDE_IMAGES = 1;
	public static final int INCLUDE_VIDEOS = 4;
	public static final int SORT_DESCENDING = 2;

	public enum DataLocation {
		/**
		 * The device's internal and external volumes.
		 */
		ALL
	}

	/**
	 * inclusion is a mask of INCLUDE_IMAGES and INCLUDE_VIDEOS; SORT_DESCENDING puts the newest
	 * first, any other sort the oldest; a null bucketId takes every bucket.
	 */
	public static IImageList makeImageList(ContentResolver cr, DataLocation location, int inclusion, int sort, String bucketId) {
		ArrayList<Uri> baseUris = new ArrayList<Uri>();
		// The order is internal images, internal videos, external images, external videos, and
		// ImageList's stable sort keeps it for equal dates. A mask with neither bit gives an empty
		// list.
		for (String volume : new String[] { MediaStore.VOLUME_INTERNAL, MediaStore.VOLUME_EXTERNAL }) {
			if ((inclusion & INCLUDE_IMAGES) != 0) {
				baseUris.add(MediaStore.Images.Media.getContentUri(volume));
			}
			if ((inclusion & INCLUDE_VIDEOS) != 0) {
				baseUris.add(MediaStore.Video.Media.getContentUri(volume));
			}
		}
		// Only exactly SORT_DESCENDING reverses; any other value sorts ascending.
		return new ImageList(cr, baseUris, bucketId, sort == SORT_DESCENDING);
	}

	public static boolean isVideo(IImage image) {
		return image.fullSizeImageUri().getPathSegments().get(1).equals("video");
	}

	public static boolean hasStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
