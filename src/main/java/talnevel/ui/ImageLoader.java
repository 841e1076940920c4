/*
 * getBitmap appends to a first-in, first-out queue and starts one worker when none is running. The
 * worker takes requests in order, calls each callback with the thumbnail, and clears m_thread and
 * ends once the queue is empty. The queue and m_thread are only touched under the queue's lock, so
 * a request added just as the worker exits starts a new worker.
 */
package talnevel.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.LinkedList;

import talnevel.gallery.IImage;

/**
 * Makes the rows' thumbnails one at a time on a worker thread, at the size and kind that
 * GlobalSettings derives from the quality setting.
 */
public class ImageLoader {
	public interface LoadedCallback {
		/**
		 * Called on the worker thread; b is null when the thumbnail can't be made.
		 */
		void run(Bitmap b);
	}

	/**
	 * One queued thumbnail: the item and the callback to tell.
	 */
	private static class Request {
		IImage mImage;
		LoadedCallback mCallback;

		Request(IImage image, LoadedCallback callback) {
			mImage = image;
			mCallback = callback;
		}
	}

	private final LinkedList<Request> m_queue = new LinkedList<Request>();
	/**
	 * The running worker, or null; set and cleared only while m_queue is held.
	 */
	private Thread m_thread;

	public ImageLoader(Context context, ContentResolver cr, Handler handler) {
	}

	public void getBitmap(IImage image, LoadedCallback callback, int position) {
		synchronized (m_queue) {
			m_queue.addLast(new Request(image, callback));
			if (m_thread == null) {
				m_thread = new Thread("Thumbnail Loader") {
					@Override
					public void run() {
						loadQueued();
					}
				};
				m_thread.start();
			}
		}
	}

	/**
	 * Drops the loads not yet made; the one in progress still calls back.
	 */
	public void stop() {
		synchronized (m_queue) {
			m_queue.clear();
		}
	}

	private void loadQueued() {
		while (true) {
			Request request;
			synchronized (m_queue) {
				if (m_queue.isEmpty()) {
					// Cleared under the same lock that getBitmap checks, so each new request is
					// either taken by this loop or starts a fresh thread, and none is left
					// waiting.
					m_thread = null;
					return;
				}
				request = m_queue.removeFirst();
			}
			// Read for each request, so a changed quality setting applies to every request taken
			// after the change.
			GlobalSettings settings = GlobalSettings.instance();
			// Decoding and the callback run outside the lock, so getBitmap and stop don't wait on
			// a decode.
			request.mCallback.run(request.mImage.thumbBitmap(settings.getThumbnailSize(), settings.getThumbnailKind()));
		}
	}
}
