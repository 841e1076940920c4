/*
 * The loader calls wantsThumbnail, wantsFullImage, fullImageSizeToUse and loadOrder on its worker
 * thread, and calls imageLoaded and completed on the handler's looper.
 */
package talnevel.ui;

/**
 * What an ImageGetter asks of its client, and how it hands on what it loaded. Offsets are relative
 * to the position given to ImageGetter.setPosition.
 */
public interface ImageGetterCallback {
	void imageLoaded(int pos, int offset, RotateBitmap bitmap, boolean isThumb);

	boolean wantsThumbnail(int pos, int offset);

	boolean wantsFullImage(int pos, int offset);

	int fullImageSizeToUse(int pos, int offset);

	void completed();

	/**
	 * Offsets tried in this order; any that lead outside the list are skipped.
	 */
	int[] loadOrder();
}
