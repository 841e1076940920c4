/*
 * Each setPosition call starts its own "Image Getter" thread. The thread walks the callback's
 * offsets, decodes each item there, and posts every non-null bitmap, wrapped in a RotateBitmap, to
 * the handler. An earlier thread isn't stopped by a later call, so the results of several calls
 * can interleave; the pos each callback carries is what lets a client tell them apart.
 */
package talnevel.ui;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.util.ArrayList;

import talnevel.gallery.IImage;

/**
 * Loads, on a worker thread, the thumbnail and the full image around a position, as its callback
 * asks, and hands each to the callback on the handler's looper.
 */
public class ImageGetter {
	public ImageGetter(ContentResolver cr) {
	}

	/**
	 * An offset that leads outside the list is skipped. Otherwise the thumbnail is made before the
	 * full image. The callback's questions run on the worker thread; only imageLoaded and
	 * completed run on the handler's looper.
	 */
	public void setPosition(final int pos, final ImageGetterCallback cb, final ArrayList<IImage> images, final GetterHandler handler) {
		new Thread("Image Getter") {
			@Override
			public void run() {
				for (int offset : cb.loadOrder()) {
					int index = pos + offset;
					if (index < 0 || index >= images.size()) {
						continue;
					}
					IImage image = images.get(index);
					if (cb.wantsThumbnail(pos, offset)) {
						deliver(handler, cb, pos, offset, image.thumbBitmap(GlobalSettings.instance().getThumbnailSize(),
								MediaStore.Images.Thumbnails.MINI_KIND), true);
					}
					if (cb.wantsFullImage(pos, offset)) {
						// The side length becomes a pixel cap: 1024 allows 1048576 pixels, so a
						// 1600x1200 photo decodes at half size, 800x600.
						int size = cb.fullImageSizeToUse(pos, offset);
						deliver(handler, cb, pos, offset, image.fullSizeBitmap(-1, size * size), false);
					}
				}
				// Posted after every delivery of this run, so the handler's in-order queue puts
				// completed after the last imageLoaded; it is posted even when nothing loaded.
				handler.post(new Runnable() {
					@Override
					public void run() {
						cb.completed();
					}
				});
			}
		}.start();
	}

	private void deliver(GetterHandler handler, final ImageGetterCallback cb, final int pos, final int offset, Bitmap bitmap, final boolean isThumb) {
		// A failed decode sends nothing, and the client hears only completed for it.
		if (bitmap == null) {
			return;
		}
		final RotateBitmap rotateBitmap = new RotateBitmap(bitmap);
		handler.post(new Runnable() {
			@Override
			public void run() {
				cb.imageLoaded(pos, offset, rotateBitmap, isThumb);
			}
		});
	}
}
