// Small replacement for the TouchImageView library, which no registry here serves in this
// package: an ImageView that pinch-zooms its image about the fingers' focus.
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;
	private float m_zoom = 1f;
	private Matrix m_matrix = new Matrix();
	private ScaleGestureDetector m_scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float zoom = Math.max(1f, Math.min(MAX_ZOOM, m_zoom * detector.getScaleFactor()));
				if (zoom == 1f) {
					// Back to the unzoomed view, the image fits the view again.
					setScaleType(ScaleType.FIT_CENTER);
					m_matrix.reset();
				} else {
					if (getScaleType() != ScaleType.MATRIX) {
						m_matrix.set(getImageMatrix());
						setScaleType(ScaleType.MATRIX);
					}
					m_matrix.postScale(zoom / m_zoom, zoom / m_zoom, detector.getFocusX(), detector.getFocusY());
					setImageMatrix(m_matrix);
				}
				m_zoom = zoom;
				return true;
			}
		});
	}

	public boolean isZoomed() {
		return m_zoom != 1f;
	}

	/**
	 * Only pinch zoom is handled here; the TouchImageView library also pans a zoomed image by
	 * dragging and zooms on double tap.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		m_scaleDetector.onTouchEvent(event);
		return true;
	}
}
