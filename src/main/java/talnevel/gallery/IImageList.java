/*
 * An ordered, indexed set of media items plus their folders; getImageAt takes 0 to getCount() - 1.
 */
package talnevel.gallery;

import java.util.HashMap;

/**
 * The media of one query, in the order that it was asked for.
 */
public interface IImageList {
	boolean isEmpty();

	int getCount();

	IImage getImageAt(int i);

	/**
	 * Bucket id to bucket name of every folder in the list.
	 */
	HashMap<String, String> getBucketIds();
}
