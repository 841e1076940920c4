/*
 * Holds a bitmap that ImageGetter hands to its callback.
 */
package talnevel.ui;

import android.graphics.Bitmap;

/**
 * A bitmap as an ImageGetter loaded it.
 */
public class RotateBitmap {
	private Bitmap m_bitmap;

	public RotateBitmap(Bitmap bitmap) {
		m_bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return m_bitmap;
	}
}
