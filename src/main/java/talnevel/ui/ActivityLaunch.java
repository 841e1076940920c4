/*
 * Loads every image and video through ImageManager on a worker thread, groups them by the local
 * calendar day they were taken, and shows the days newest first in one list and the selected day's
 * media in another. onResume starts the worker, which runs checkAndLoadImageList and then
 * checkAndPrepareDateWiseMediaList; the latter posts onLoadingFinished to the main thread, which
 * installs DateInfoAdapter and PhotoAdapter over the shared m_mapDateVsImage and m_keyList.
 * Thumbnails come from ImageLoader and are cached by row position, so the cache is cleared
 * whenever the day, the sort or the contents change. Sort settings are recorded in onPause and
 * compared on the next resume, which re-sorts the lists in place. An AppTracker session and an
 * AdController run alongside.
 */
package talnevel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appfireworks.android.listener.AppModuleListener;
import com.appfireworks.android.track.AppTracker;
import com.tfgedjuvdjueokcwto.AdController;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;

import talnevel.gallery.IImage;
import talnevel.gallery.IImageList;

public class ActivityLaunch extends Activity {
	/**
	 * 2 MiB, which is 2,097,152 bytes; checkLowStorage shows a toast when free external storage is
	 * below this.
	 */
	private static final long LOW_STORAGE_THRESHOLD = 1024L*1024*2;
	// type 0, images and videos, all buckets
	private static final ImageListData IMAGE_LIST_DATA_ALL_MEDIA = new ImageListData(
		0, ImageManager.INCLUDE_IMAGES | ImageManager.INCLUDE_VIDEOS,
	    null,
	    R.string.abc_action_bar_home_description);

	/**
	 * loadDisplayAd replaces this on every onResume and on a tracker failure; onDestroy destroys
	 * the last one.
	 */
	private AdController interstitial;
	private AdController audioad;
	private ListView m_lvDateInfo;
	private ListView m_lvPhotos;
	private Button m_adButton;
	private ImageLoader m_loader;
	private Thread mWorkerThread;
	private boolean m_scanning;
	private boolean m_unmounted;
	/**
	 * Set to true on the main thread in onLoadingFinished. It decides whether onResume starts a
	 * worker, whether onDestroy joins it, and whether a settings change re-sorts.
	 */
	private boolean m_photosInfoLoaded;
	private View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			return false;
		}
	};
	/**
	 * Filled on the main thread by updateItem, which the worker posts.
	 */
	protected ArrayList<Item> m_allItems = new ArrayList<Item>();
	/**
	 * Set by onDestroy before it joins the worker. The worker checks it only between steps, so the
	 * step that is running finishes and the steps after it are skipped.
	 */
	private boolean m_abort = false;
	/**
	 * Created while the activity is constructed on the main thread, so every post and postDelayed
	 * in this class runs there.
	 */
	private Handler m_handler = new Handler();
	/**
	 * Keys are row positions in the selected day's list, not images. A null value means a load is
	 * in flight, and a bitmap means it has loaded. Any change to which image sits at a position
	 * needs clearThumbnailCache.
	 */
	private HashMap<Integer,Bitmap> m_cacheThumbnail = new HashMap<Integer,Bitmap>();
	/**
	 * Keys are local-midnight millis of the day taken. Both adapters hold the same map and lists,
	 * so in-place sorts and deletes show after a notifyDataSetChanged.
	 */
	protected HashMap<Long, ArrayList<IImage>> m_mapDateVsImage;
	/**
	 * Day keys, newest first. The index equals the DateInfoAdapter row, and the date list's view
	 * tag holds the selected index.
	 */
	private ArrayList<Long> m_keyList;
	private Comparator<IImage> m_compFolderAscending;
	private Comparator<IImage> m_compFolderDescending;
	private Comparator<IImage> m_compTimeAscending;
	private Comparator<IImage> m_compTimeDescending;
	private Comparator<IImage> m_compTitleAscending;
	private Comparator<IImage> m_compTitleDescending;
	private Comparator<IImage> m_compDimensionsAscending;
	private Comparator<IImage> m_compDimensionsDescending;
	private Comparator<IImage> m_compFileSizeAscending;
	/**
	 * Three strings in the order loadCurrentSettings adds them: sortby, sortorder, quality.
	 * sortDataBasedOnPreferences reads indexes 0 and 1.
	 */
	private ArrayList<String> m_lastSettings = new ArrayList<String>();
	private boolean m_needsCompleteReset = false;
	
	/**
	 * The null placeholder goes in before the request, so later getView calls for this position
	 * see it pending and don't request it again. The callback may arrive off the main thread, so
	 * it posts onImageLoaded, which alone touches the cache and adapter after a load. With a null
	 * image nothing is stored, and the next getView tries again.
	 */
	private void triggerThumbnailLoad (IImage image, int position) {
		if( image != null ) {
			m_cacheThumbnail.put(position, null);
			ImageLoader.LoadedCallback cb = new ImageLoader.LoadedCallback() {
				@Override
				public void run(final Bitmap b) {
					m_handler.post( new Runnable() {
						@Override
						public void run() {
							onImageLoaded(image, b, position);
						}
					});
				}
			};
			m_loader.getBitmap(image, cb, position);
		}
	}

	/**
	 * Runs on the main thread. A null bitmap leaves the null placeholder in place, so the row
	 * stays pending and isn't loaded again. A load that ends after a day change, a re-sort or a
	 * delete put another image at its position is dropped.
	 */
	private void onImageLoaded(IImage image, Bitmap b, int indexInCache) {
		PhotoAdapter photoAdapter = (PhotoAdapter) m_lvPhotos.getAdapter();
		if( image != null && b != null && indexInCache < photoAdapter.getCount() && photoAdapter.getItem(indexInCache) == image ) {
			m_cacheThumbnail.put(indexInCache, b);
			photoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		
		// The bundle is null only on a fresh start, so the tracker session isn't restarted when
		// the activity is recreated from saved state.
		if( savedInstanceState==null ) {
			initializeLeadBolt();
		}
		GlobalSettings.instance().reLoadSettings(this);
		// The worker started by onResume sorts by m_lastSettings, so it must be filled here first.
		loadCurrentSettings(m_lastSettings);

		m_photosInfoLoaded = false;
		m_lvDateInfo = (ListView) findViewById(R.id.lv_dateinfo);
		m_lvPhotos = (ListView) findViewById(R.id.lv_photos);
		m_adButton = (Button) findViewById(R.id.btn_ad_disappear);
		m_adButton.setOnClickListener(new View.OnClickListener() {
			@Override	
			public void onClick(View v) {
			}			
		});
		m_lvDateInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			@Override  
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {  
				// The tag is the selected day index, which onLoadingFinished sets to 0. It is
				// unboxed for the int comparison, so tapping the selected day again does nothing.
				Integer tag = (Integer) parent.getTag();
				if( tag != position ) {
					parent.setTag(new Integer(position));
					((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
					m_loader.stop();
					// Cleared because the cache keys are positions: position 0 of the new day is a
					// different image, and without this the row would show the old day's
					// thumbnail.
					clearThumbnailCache();
					PhotoAdapter photoAdapter = (PhotoAdapter) m_lvPhotos.getAdapter(); 
					// The photo list keys off the date, while the share, delete and click handlers
					// key off this list's tag. Both are updated here, in onLoadingFinished and
					// after a delete, so they stay in step.
					photoAdapter.setDate(m_keyList.get(position));
					photoAdapter.notifyDataSetChanged();
				}
			}  
		});
		m_lvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			@Override  
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {  
			}  
		});
		m_lvPhotos.setOnScrollListener(new AbsListView.OnScrollListener() {
		  @Override
		  public void onScrollStateChanged(AbsListView view, int scrollState) {
		    m_scrollStateIdle = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		  }

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
		
		});
		// Adapters only exist after onLoadingFinished, which runs later on the main thread, so the
		// loader is ready before any getView calls triggerThumbnailLoad.
		m_loader = new ImageLoader(this, getContentResolver(), m_handler);
		
		// Must run before onResume starts the worker, since the worker's
		// sortDataBasedOnPreferences uses these comparators.
		initializeComparators();
	}

	private void initializeComparators() {
		m_compTitleAscending = new Comparator<IImage>() {
			@Override
			public int compare(IImage lhs, IImage rhs) {
				return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
			}
		};
		m_compTitleDescending = new Comparator<IImage>() {
			@Override
			public int compare(IImage lhs, IImage rhs) {
				return rhs.getTitle().compareToIgnoreCase(lhs.getTitle());
			}
		};
		m_compFolderAscending = new Comparator<IImage>() {
			@Override
			public int compare(IImage lhs, IImage rhs) {
				// Splitting on runs of slashes makes the second-to-last part the parent folder
				// name. For example "/sdcard/DCIM/Camera/a.jpg" gives "", "sdcard", "DCIM",
				// "Camera", "a.jpg", and the part at length-2 is "Camera".
				String[] splitDataPathlhs = lhs.getDataPath().split("[/]+");
				String[] splitDataPathrhs = rhs.getDataPath().split("[/]+");
				return splitDataPathlhs[splitDataPathlhs.length-2].compareToIgnoreCase(splitDataPathrhs[splitDataPathrhs.length-2]);
			}
		};
		m_compFolderDescending = new Comparator<IImage>() {
			@Override
			public int compare(IImage lhs, IImage rhs) {
				String[] splitDataPathlhs = lhs.getDataPath().split("[/]+");
				String[] splitDataPathrhs = rhs.getDataPath().split("[/]+");
				return splitDataPathrhs[splitDataPathrhs.length-2].compareToIgnoreCase(splitDataPathlhs[splitDataPathlhs.length-2]);
			}
		};
		m_compTimeAscending = new Comparator<IImage>() {
			@Override
			public int compare(IImage lhs, IImage rhs) {
				long result = rhs.getDateTaken() - lhs.getDateTaken();
				// Mapping the long difference to -1/0/1 avoids truncating it to int. With this
				// sign, smaller getDateTaken values, the older ones, sort first.
				return (result > 0 ? -1 : (result < 0 ? 1 : 0));
			}
		};
		m_compTimeDescending = new Comparator<IImage>() {
			@Override
			public int compare(IImage lhs, IImage rhs) {
				long result = lhs.getDateTaken() - rhs.getDateTaken();
				// Same mapping as above, but here larger getDateTaken values, the newer ones, sort
				// first.
				return (result > 0 ? -1 : (result < 0 ? 1 : 0));
			}
		};
		m_compDimensionsAscending = new Comparator<IImage>() {
			@Override
			public int compare(IImage lhs, IImage rhs) {
				// Compares pixel counts. For example 640x480 (307,200) against 800x600 (480,000)
				// is negative, so the smaller image sorts first.
				return (lhs.getWidth()*lhs.getHeight() - rhs.getWidth()*rhs.getHeight());
			}
		};
		m_compDimensionsDescending = new Comparator<IImage>() {
			@Override
			public int compare(IImage lhs, IImage rhs) {
				return (rhs.getWidth()*rhs.getHeight() - lhs.getWidth()*lhs.getHeight());
			}
		};
	}

	/**
	 * Recycles and removes the bitmap at one position, so the next getView for that row requests
	 * it again.
	 */
	private void updateThumbnailCache(Integer position) {
		if( m_cacheThumbnail.containsKey(position) ) {
			m_cacheThumbnail.get(position).recycle();
			m_cacheThumbnail.remove(position);
		}
	}
	
	/**
	 * Recycles every loaded bitmap, skipping in-flight null placeholders, and empties the map, so
	 * every visible row reloads on its next getView. Loads still in flight later reach
	 * onImageLoaded, which stores them only if the same image still sits at that position.
	 */
	synchronized private void clearThumbnailCache() {
		m_needsCompleteReset = true;
		Collection<Bitmap> thumbnails = m_cacheThumbnail.values();
		for(Bitmap thumbnail : thumbnails) {
			if(thumbnail!=null)
				thumbnail.recycle();
		}
		m_cacheThumbnail.clear();
	}

	private void initializeLeadBolt() {
		// Starts the tracking session once per fresh creation. If the module fails, the callback
		// falls back to loadDisplayAd.
		AppTracker.startSession(this,
				"YOUR_APPTRACKER_API_KEY", 
				new AppModuleListener() {
					@Override
					public void onModuleLoaded() {
					}

					@Override
					public void onModuleFailed() {
						loadDisplayAd();
					}

					@Override
					public void onModuleClosed() {
					}

					@Override
					public void onModuleCached() {
					}
				});
	}

	private void loadDisplayAd() {
		// The previous controller is destroyed first, so only one is held at a time.
		if( interstitial != null ) {
			interstitial.destroyAd();
		}
		interstitial = new AdController(this, "YOUR_AD_SECTION_ID");
		interstitial.loadAd();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	protected boolean m_scrollStateIdle = true;
	@Override
	protected void onResume() {
		String status = new String();
		loadDisplayAd();
		Log.d("OnResume: ", Boolean.toString(m_photosInfoLoaded) + " " + status);
		// Clears an earlier abort before a new worker can start.
		m_abort = false;
		m_scrollStateIdle = true;
		// Only the first resume after creation loads. Later resumes, for example on return from
		// ActivitySettings, keep the data and at most re-sort it.
		if( !m_photosInfoLoaded ) {
			m_mapDateVsImage = null;
			mWorkerThread = new Thread("Gallery Worker") {
				@Override
				public void run() {
					android.os.Process.setThreadPriority(
							android.os.Process.THREAD_PRIORITY_DEFAULT);
					// Local to the worker. checkAndLoadImageList adds at most one Item, and the
					// next step reads only the first.
					ArrayList<Item> items = new ArrayList<Item>();
					checkAndLoadImageList(items);
					if (!m_abort) {
						checkAndPrepareDateWiseMediaList(items);
						if (!m_abort) {
							checkLowStorage();
						}
					}
				}
			};
			mWorkerThread.start();
		}
		super.onResume();
		AppTracker.resume(getApplicationContext());
		// On the first resume m_photosInfoLoaded is still false, so this returns at once and the
		// worker sorts with the settings read in onCreate.
		reloadGUIIfSettingsChanged();
	}

	/**
	 * Runs only after the first load. When a setting changed, the main thread re-sorts, since the
	 * adapters read the same lists, drops thumbnails whose positions may have moved and redraws.
	 */
	private void reloadGUIIfSettingsChanged() {
		if (m_photosInfoLoaded) {
			boolean invalidate = shouldInvalidateIfSettingsDifferent();
			if (invalidate) {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						m_handler.post(new Runnable() {
							@Override
							public void run() {
								// Reads m_lastSettings, which shouldInvalidateIfSettingsDifferent
								// has just replaced with the current values.
								sortDataBasedOnPreferences(m_keyList, m_mapDateVsImage, m_lastSettings);
								GlobalSettings.instance().reLoadSettings(ActivityLaunch.this);
								clearThumbnailCache();
								BaseAdapter adapterphoto = (BaseAdapter) m_lvPhotos.getAdapter();
								adapterphoto.notifyDataSetChanged();
							}
						});
					}
				});
				t.start();
			}
		}
	}

	/**
	 * Sorts each day's list in place. Index 0 picks the field and index 1 the direction, and any
	 * direction other than "Ascending" sorts descending. A sortby value outside the four names
	 * leaves the lists in ImageManager's order. The day order in keyList is never changed. Called
	 * on the worker for the first load and on the main thread afterwards.
	 */
	protected void sortDataBasedOnPreferences(ArrayList<Long> keyList, HashMap<Long, ArrayList<IImage>> mapDateVsImage, ArrayList<String> newSettings) {
		for (Long dateTaken : keyList) {
			ArrayList<IImage> images = mapDateVsImage.get(dateTaken);
			if (newSettings.get(0).equals("Folder")) {
				if (newSettings.get(1).equals("Ascending"))
					Collections.sort(images, m_compFolderAscending);
				else
					Collections.sort(images, m_compFolderDescending);
			} else if (newSettings.get(0).equals("Title")) {
				if (newSettings.get(1).equals("Ascending"))
					Collections.sort(images, m_compTitleAscending);
				else
					Collections.sort(images, m_compTitleDescending);
			} else if (newSettings.get(0).equals("Time")) {
				if (newSettings.get(1).equals("Ascending"))
					Collections.sort(images, m_compTimeAscending);
				else
					Collections.sort(images, m_compTimeDescending);
			} else if (newSettings.get(0).equals("Dimensions")) {
				if (newSettings.get(1).equals("Ascending"))
					Collections.sort(images, m_compDimensionsAscending);
				else
					Collections.sort(images, m_compDimensionsDescending);
			}
		}
	}

	/**
	 * The &= keeps res true only if every pair matches. For example ["Time","Ascending",q] against
	 * ["Time","Descending",q] makes res false, so the method returns true. Both lists come from
	 * loadCurrentSettings and have three entries. m_lastSettings is replaced even when nothing
	 * changed.
	 */
	private boolean shouldInvalidateIfSettingsDifferent() {
		ArrayList<String> newSettings = new ArrayList<String>();
		loadCurrentSettings(newSettings);
		boolean res = true;
		for (int i = 0; i < newSettings.size(); ++i) {
			res &= newSettings.get(i).equals(m_lastSettings.get(i));
		}
		m_lastSettings = newSettings;
		return !res;
	}

	@Override
	protected void onPause() {
		Log.d("onPause", Boolean.toString(m_photosInfoLoaded));
		super.onPause();
		if (!isFinishing()) {
			AppTracker.pause(getApplicationContext());
		}
		// Records the settings before leaving, e.g. for ActivitySettings, so onResume can tell
		// whether they changed meanwhile. A new list, since a running sort may still read the old.
		ArrayList<String> lastSettings = new ArrayList<String>();
		loadCurrentSettings(lastSettings);
		m_lastSettings = lastSettings;
	}

	private void loadCurrentSettings(
			ArrayList<String> listSettings) {
		// Each default is the first entry of its string array resource, so with nothing stored the
		// value equals the first choice offered.
		SharedPreferences pref = getSharedPreferences(GlobalSettings.SHARED_FILE_NAME, MODE_PRIVATE);
		listSettings.add(pref.getString("sortby", getResources().getStringArray(R.array.settings_sort_array)[0]));
		listSettings.add(pref.getString("sortorder", getResources().getStringArray(R.array.settings_sort_order_array)[0]));
		listSettings.add(pref.getString("quality", getResources().getStringArray(R.array.settings_quality_performance_array)[0]));
	}

	@Override
	public void onDestroy() {
		Log.d("onDestroy", Boolean.toString(m_photosInfoLoaded));
		super.onDestroy();
		// Joins only while the worker may still be running; once m_photosInfoLoaded is true the
		// worker has already posted its result. The join blocks the main thread until the current
		// step returns.
		if( !m_photosInfoLoaded && mWorkerThread != null ) {
			m_abort = true;
			try {
				mWorkerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (isFinishing()) {
			AppTracker.closeSession(getApplicationContext(), true);
		}
		if( interstitial != null ) {
			interstitial.destroyAd();
		}
	}

	/**
	 * With no items, end is 0, so the map and key list stay empty. onLoadingFinished is still
	 * posted, which hides the progress bar and installs empty adapters.
	 */
	protected void checkAndPrepareDateWiseMediaList(ArrayList<Item> items) {
		Item item = items.isEmpty() ? null : items.get(0);
		int end = item == null ? 0 : item.mImageList.getCount();
		int i = 0;
		final HashMap<Long, ArrayList<IImage>> mapDateVsImage = new HashMap<Long, ArrayList<IImage>>();
		while(i < end) {
			IImage image = item.mImageList.getImageAt(i);
			if( image != null ) {
				Calendar calendarDateTaken = new GregorianCalendar();
				calendarDateTaken.setTimeInMillis(image.getDateTaken());
				int year = calendarDateTaken.get(Calendar.YEAR);
				int month = calendarDateTaken.get(Calendar.MONTH);
				int day = calendarDateTaken.get(Calendar.DATE);
				// Rebuilding the calendar from year, month and day alone leaves the time fields at
				// zero, so the key is local midnight. For example photos taken at 09:15 and 22:40
				// on the same local day share one key.
				Calendar calendarDateOnly = new GregorianCalendar(year, month, day);
				long dateInMillis = calendarDateOnly.getTimeInMillis();
				// The first image of a day creates its list and later ones append to it, so
				// ImageManager's order holds until the sort below.
				if( mapDateVsImage.containsKey(dateInMillis)) {
					mapDateVsImage.get(dateInMillis).add(image);
				} else {
					mapDateVsImage.put(dateInMillis, new ArrayList<IImage>());
					mapDateVsImage.get(dateInMillis).add(image);
				}
			}
			++i;
		}
		final ArrayList<Long> keyList = new ArrayList<Long>();
		keyList.addAll(mapDateVsImage.keySet());
		// newest date first
		Collections.sort(keyList, new Comparator<Long>() {
			@Override
			public int compare(Long lhs, Long rhs) {
				long result = lhs - rhs;
				return (result > 0 ? -1 : (result < 0 ? 1 : 0));
			}
		});
		// Sorted on the worker while no adapter yet holds these lists, so no layout reads them
		// mid-sort.
		sortDataBasedOnPreferences(keyList, mapDateVsImage, m_lastSettings);
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				onLoadingFinished(mapDateVsImage, keyList);
			}
		});
	}

	/**
	 * Runs on the main thread. The tag is set to 0 before any layout because
	 * DateInfoAdapter.getView unboxes it, and PhotoAdapter starts on key 0 to match. With no keys
	 * the date is null and the photo list is empty.
	 */
	protected void onLoadingFinished(HashMap<Long, ArrayList<IImage>> mapDateVsImage, ArrayList<Long> keyList) {
		findViewById(R.id.pb_launch).setVisibility(View.INVISIBLE);
		m_mapDateVsImage = mapDateVsImage;
		m_keyList = keyList;
		m_lvDateInfo.setAdapter(new DateInfoAdapter(this, m_mapDateVsImage, m_keyList));
		m_lvDateInfo.setTag(new Integer(0));
		m_lvDateInfo.requestLayout();
		m_lvPhotos.setAdapter(new PhotoAdapter(this, m_mapDateVsImage, m_keyList.isEmpty() ? null : m_keyList.get(0)));
		m_lvPhotos.requestLayout();
		// Set last, so later resumes skip the reload and only check settings.
		m_photosInfoLoaded = true;
	}

	/**
	 * One row per day key, reading the activity's key list and map, so deletes show after
	 * notifyDataSetChanged.
	 */
	public class DateInfoAdapter extends BaseAdapter {
		/**
		 * Indexed by Calendar.DAY_OF_WEEK, 1 to 7. COLORS has seven entries and is indexed by
		 * DAY_OF_WEEK minus 1.
		 */
		final String[] WEEKDAYS = (new DateFormatSymbols()).getWeekdays();
		final int[] COLORS = {
				0x7F9A12B3, 0x7F1F3A93, 0x7F3498DB, 0x7F1E824C,
				0x7FF7CA18, 0x7FD35400, 0x7FF22613};
		Context context;
		LayoutInflater inflater;
		private ArrayList<Long> m_keyList;
		HashMap<Long, ArrayList<IImage>> m_mapDateVsImage;

		public DateInfoAdapter(Context context, HashMap<Long, ArrayList<IImage>> mapDateVsImage, ArrayList<Long> keyList) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			m_keyList = keyList;
			m_mapDateVsImage = mapDateVsImage;
		}
		
		@Override
		public int getCount() {
			return m_keyList.size();
		}

		@Override
		public Long getItem(int position) {
			return m_keyList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_dateinfo, null);
			}
			Long dateTaken = m_keyList.get(position);
			Calendar calendarDate = new GregorianCalendar();
			calendarDate.setTimeInMillis(dateTaken);
			TextView tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			// Calendar.MONTH counts from 0, so 1 is added; a MONTH value of 2 shows as 3.
			String date = String.format("%d/%d/%d", calendarDate.get(Calendar.YEAR), calendarDate.get(Calendar.MONTH) + 1, calendarDate.get(Calendar.DATE));
			tvDate.setText(date);
			TextView tvDayOfWeek = (TextView) convertView.findViewById(R.id.tv_weekday);
			int dayOfWeek = calendarDate.get(Calendar.DAY_OF_WEEK);
			tvDayOfWeek.setText(WEEKDAYS[dayOfWeek]);
			tvDayOfWeek.setBackgroundColor(COLORS[calendarDate.get(Calendar.DAY_OF_WEEK)-1]);
			TextView tvCount = (TextView) convertView.findViewById(R.id.tv_count);
			tvCount.setText(Integer.toString(m_mapDateVsImage.get(dateTaken).size()));
			// getDifferenceDays moves calendarDate forward, so it is called only after the date,
			// weekday and count texts have been read from it.
			String diffDays = getDifferenceDays(calendarDate);
			TextView tvDay = (TextView) convertView.findViewById(R.id.tv_day);
			tvDay.setText(diffDays);
			// The tag holds the selected day index, set by onLoadingFinished, the item click and
			// the delete handler.
			Integer tag = (Integer)parent.getTag();
			if( position == tag )
				convertView.setBackgroundColor(getResources().getColor(R.color.days_info_selected_bg));
			else
				convertView.setBackgroundColor(getResources().getColor(R.color.days_info_bg));
			return convertView;
		}
		
		/**
		 * Zeroes the time fields of the given calendar in place and returns that same calendar.
		 */
		public Calendar getDatePart(Calendar calendar) {
		    calendar.set(Calendar.HOUR_OF_DAY, 0);   // set hour to midnight
		    calendar.set(Calendar.MINUTE, 0);        // set minute in hour
		    calendar.set(Calendar.SECOND, 0);        // set second in minute
		    calendar.set(Calendar.MILLISECOND, 0);   // set millisecond in second

		    return calendar;
		}

		/**
		 * Counts whole days by moving the taken date forward one day at a time until it is no
		 * longer before today's midnight. Keys are midnights, so today gives 0 and yesterday gives
		 * 1. The loop runs once for each day between the two dates.
		 */
		private String getDifferenceDays(Calendar calendarDateTaken) {
			Calendar sDate = calendarDateTaken;
			Calendar eDate = getDatePart(new GregorianCalendar());
			long daysBetween = 0;
			while (sDate.before(eDate)) {
			   sDate.add(Calendar.DAY_OF_MONTH, 1);
			   daysBetween++;
			}
			return Long.toString(daysBetween);
		}
	}

	/**
	 * Lists the media of day m_date. Each row's image, share and delete views carry their position
	 * as a tag, which the click handlers read because rows are recycled.
	 */
	public class PhotoAdapter extends BaseAdapter implements View.OnClickListener {
		final String[] WEEKDAYS = (new DateFormatSymbols()).getWeekdays();
		Context context;
		LayoutInflater inflater;
		private Long m_date;
		private HashMap<Long, ArrayList<IImage>> m_mapDateVsImage;
		private View.OnClickListener m_shareClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer position = (Integer) v.getTag();
				Integer posDateInfo = (Integer) m_lvDateInfo.getTag();
				ArrayList<IImage> imageList = m_mapDateVsImage.get(m_keyList.get(posDateInfo));
				IImage image = imageList.get(position);
				Util.shareImage(ActivityLaunch.this, image);
			}
		};
		private View.OnClickListener m_deleteClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Integer position = (Integer) v.getTag();
				final Integer posDateInfo = (Integer) m_lvDateInfo.getTag();
				final ArrayList<IImage> imageList = m_mapDateVsImage.get(m_keyList.get(posDateInfo));
				final IImage image = imageList.get(position);
				final String title = image.getTitle();
				AlertDialog.Builder builder =new AlertDialog.Builder(ActivityLaunch.this);
				builder.setTitle(R.string.title_dialog_delete);
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The delete goes through the content resolver by the full-size URI, and a
						// row count above 0 counts as success.
						if( getContentResolver().delete(image.fullSizeImageUri(), null, null) > 0 ) {
							Toast.makeText(ActivityLaunch.this, "Deleted: "+title, Toast.LENGTH_SHORT).show();
							// The lists change 200 ms later on the main thread, together with the
							// UI refresh, so no layout in between finds counts that the adapters
							// haven't reported.
							m_handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// intValue makes this remove by index; remove(Integer) would
									// look for an equal element instead.
									imageList.remove(position.intValue());
									final int sizeImageList = imageList.size();
									if( sizeImageList == 0 ) {
										m_mapDateVsImage.remove(m_keyList.get(posDateInfo.intValue()));	
										m_keyList.remove(posDateInfo.intValue());
										// Clamps the selection to the shrunk list. For example,
										// with three days and the last one emptied at index 2, the
										// size drops to 2 and min(2, 1) gives 1. With no days
										// left, max(0, -1) gives 0 and the date becomes null.
										int posDateInfoNew = Math.max(0, Math.min(posDateInfo.intValue(), m_keyList.size()-1));
										m_lvDateInfo.setTag(new Integer(posDateInfoNew));
										((PhotoAdapter)m_lvPhotos.getAdapter()).setDate(m_keyList.isEmpty() ? null : m_keyList.get(posDateInfoNew));
									}
									// Positions after the removed image shift up by one, so every
									// cached thumbnail may now belong to another row.
									clearThumbnailCache();
									((BaseAdapter)m_lvDateInfo.getAdapter()).notifyDataSetChanged();
									((BaseAdapter)m_lvPhotos.getAdapter()).notifyDataSetChanged();
								}
							}, 200);
						} else {
							Toast.makeText(ActivityLaunch.this, "Error Deleting: "+title, Toast.LENGTH_SHORT).show();
						}
					}
				});
				builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		};

		/**
		 * initialDate may be null; then containsKey is false and the list is empty.
		 */
		public PhotoAdapter(Context context, HashMap<Long, ArrayList<IImage>> mapDateVsImage, Long initialDate) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			m_mapDateVsImage = mapDateVsImage;
			m_date = initialDate;
		}
		
		public void setDate(Long date) {
			m_date = date;
		}

		@Override
		public int getCount() {
			// Guards a null date or a day that has been removed.
			return m_mapDateVsImage.containsKey(m_date) ? m_mapDateVsImage.get(m_date).size() : 0;
		}

		@Override
		public IImage getItem(int position) {
			return m_mapDateVsImage.containsKey(m_date) ? m_mapDateVsImage.get(m_date).get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Listeners are attached only when a row is inflated. Recycled rows keep them, and
			// only the position tags below are updated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_photo, null);
				ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
				ivPhoto.setOnClickListener(this);
				ImageButton ibShare = (ImageButton) convertView.findViewById(R.id.ib_share);
				ibShare.setOnClickListener(m_shareClickListener);
				ImageButton ibDelete = (ImageButton) convertView.findViewById(R.id.ib_delete);
				ibDelete.setOnClickListener(m_deleteClickListener);
			}
			if( m_mapDateVsImage.containsKey(m_date) ) {
				ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
				ivPhoto.setTag(new Integer(position));
				ImageButton ibShare = (ImageButton) convertView.findViewById(R.id.ib_share);
				ibShare.setTag(new Integer(position));
				ImageButton ibDelete = (ImageButton) convertView.findViewById(R.id.ib_delete);
				ibDelete.setTag(new Integer(position));
				IImage image = m_mapDateVsImage.get(m_date).get(position);
				// Three states: with no entry, a load starts and the spinner shows; with a null
				// entry the load is in flight and the row is left as it is; with a bitmap, it
				// shows and the spinner hides. A recycled bitmap is not drawn.
				if( !m_cacheThumbnail.containsKey(position)) {
					triggerThumbnailLoad(image, position);
					// Clears the image so a recycled row doesn't show another image's thumbnail
					// while this one loads.
					ivPhoto.setImageBitmap(null);
					ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.pb_thumbnail);
					pb.setVisibility(View.VISIBLE);
				} else {
					Bitmap bmp = m_cacheThumbnail.get(position);
					if( bmp != null ) {
						if( !bmp.isRecycled()) {
							ivPhoto.setImageBitmap(bmp);
						}
						ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.pb_thumbnail);
						pb.setVisibility(View.INVISIBLE);
					}
				}
				TextView tvIndex = (TextView) convertView.findViewById(R.id.tv_index);
				tvIndex.setText(Integer.toString(position+1)+".");
				TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
				tvName.setText(image.getTitle());
				TextView tvFolder = (TextView) convertView.findViewById(R.id.tv_folder);
		        String dataPath = image.getDataPath();
		        String[] splitDataPath = dataPath.split("[/]+");
				// Same parent-folder rule as the folder comparators.
				tvFolder.setText(splitDataPath[splitDataPath.length-2]);
				TextView tvSize = (TextView) convertView.findViewById(R.id.tv_size);
				tvSize.setText(Util.getFileSizeAsStr(Util.getFileSize(image, getContentResolver())));
				TextView tvDimensions = (TextView) convertView.findViewById(R.id.tv_dimensions);
				tvDimensions.setText(Integer.toString(image.getWidth())+"x"+Integer.toString(image.getHeight()));
				TextView tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(image.getDateTaken());
				// Calendar.HOUR is on a 12-hour clock, so 13:05:09 shows as "01:05:09 PM"; its 0
				// shows as 12.
				tvTime.setText(String.format("%02d:%02d:%02d %s",
						cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR),
						cal.get(Calendar.MINUTE),
						cal.get(Calendar.SECOND),
						((cal.get(Calendar.AM_PM)==0) ? "AM" : "PM")
					));
				// The video section, with its duration, shows only for videos and is otherwise
				// hidden.
				boolean isVideo = ImageManager.isVideo(image);
				View vv = convertView.findViewById(R.id.ll_video);
				vv.setVisibility( isVideo ? View.VISIBLE : View.GONE );
				if (isVideo) {
					TextView tvDuration = (TextView) convertView.findViewById(R.id.tv_duration);
					tvDuration.setText(image.getDuration());
				}
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			Integer position = (Integer) v.getTag();
			Integer posDateInfo = (Integer) m_lvDateInfo.getTag();
			if( !m_cacheThumbnail.containsKey(position) ) {
				Toast.makeText(ActivityLaunch.this, R.string.image_is_invalid, Toast.LENGTH_SHORT).show();
			} else {
				ArrayList<IImage> imageList = m_mapDateVsImage.get(m_keyList.get(posDateInfo)); 
				IImage image = imageList.get(position);
				Intent intent = getIntent();
				Bundle extras = intent.getExtras();
				if (Util.isPickIntent(intent)) {
					Intent result = new Intent(null, image.fullSizeImageUri());
					if (extras != null && extras.getBoolean("return-data")) {
						// -1: no side length limit, at most 100 KB of pixels
						Bitmap bitmap = image.fullSizeBitmap(-1, 100*1024);
						if (bitmap != null) {
							result.putExtra("data", bitmap);
						}
					}
					setResult(RESULT_OK, result);
					finish();
				} else {
					Bitmap bmp = m_cacheThumbnail.get(position);
					Dialog dlgPhoto = new FullSizePhotoDialog(ActivityLaunch.this, imageList, bmp, position);
					dlgPhoto.show();
				}
			}
		}
	}

	private void checkMediaScanning() {
	}

	/**
	 * Describes one list to query: a type, ImageManager include flags, a bucket id passed on to
	 * makeImageList, and a string resource used as the item's name.
	 */
	static final class ImageListData {
		int mType;
		int mInclude;
		String mBucketId;
		int mStringId;

		ImageListData(int type, int include, String bucketId, int stringId) {
			mType = type;
			mInclude = include;
			mBucketId = bucketId;
			mStringId = stringId;
		}
	}
	
	/**
	 * One loaded media list with its name. launch opens ActivityPhotoViewer.
	 */
	class Item {
		int mType;
		String mBucketId;
		String mName;
		IImageList mImageList;

		Item(int type, String bucketId, String name, IImageList imageList) {
			mType = type;
			mBucketId = bucketId;
			mName = name;
			mImageList = imageList;
		}

		void launch() {
			startActivity(new Intent(ActivityLaunch.this, ActivityPhotoViewer.class));
		}
	}

	/**
	 * Queries every data location, in ImageManager's descending order, for the given media types
	 * and bucket.
	 */
	private IImageList createImageList(
			int mediaTypes, String bucketId,
			ContentResolver cr) {
		IImageList list = ImageManager.makeImageList(
				cr, ImageManager.DataLocation.ALL,
				mediaTypes,
				ImageManager.SORT_DESCENDING,
				bucketId);
		return list;
	}
	
	/**
	 * Queries only the all-media list. An Item is added only when the list isn't empty and no
	 * abort came during the query. updateItem is posted so m_allItems changes only on the main
	 * thread.
	 */
	private void checkAndLoadImageList(ArrayList<Item> items) {
		final ImageListData data = IMAGE_LIST_DATA_ALL_MEDIA;
		IImageList list = createImageList(
				data.mInclude,
				data.mBucketId,
				getContentResolver());
		if (!m_abort) {
			if (!list.isEmpty()) {
				final Item item = new Item(data.mType, data.mBucketId, getResources().getString(data.mStringId), list);
				items.add(item);
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						updateItem(item);
					}
				});
			}
		}
	}
	
	/**
	 * Reads items.get(0), so it needs a non-empty list. After the bucket ids are read, it posts
	 * checkBucketIdsFinished unless an abort came in the meantime.
	 */
	private void checkBucketIds(ArrayList<Item> items) {
	        if (!m_scanning) {
			}
	        if (m_abort) {
	        } else {
	        	IImageList allMedia = items.get(0).mImageList;
	        	allMedia.getBucketIds();
			if (m_abort) {
	        	} else {
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						checkBucketIdsFinished();
					}
				});
	        	}
	        }
	}
	
	/**
	 * Opens the viewer only when exactly one item has been collected.
	 */
	private void checkBucketIdsFinished() {
		if (!m_scanning) {
			int numItems = m_allItems.size();
			if( numItems != 0 ) {
				if( numItems == 1 ) {
					m_allItems.get(0).launch();
				}
			}
		}
	}

	private void updateItem(Item item) {
		m_allItems.add(item);
	}
	
	private void checkLowStorage() {
		if (ImageManager.hasStorage()) {
	    	String storageDirectory = Environment.getExternalStorageDirectory().toString();
			StatFs stat = new StatFs(storageDirectory);
			// Both factors are cast to long before multiplying, so large volumes don't overflow
			// int. For example 500 available blocks times 4096 bytes is 2,048,000, which is below
			// the threshold, so the toast is posted.
			long remaining = (long) (stat.getAvailableBlocks()) * (long) (stat.getBlockSize());
	    	if (remaining < LOW_STORAGE_THRESHOLD) {
		    	m_handler.post(new Runnable() {
					@Override
					public void run() {
						checkLowStorageFinished();
					}
				});
	    	}
		}
	}
	private void checkLowStorageFinished() {
		Toast.makeText(this, "Not enough space", 5000).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.app_menu, menu);
		return true;
	}

	/**
	 * The settings screen hands control back through onResume, which re-sorts if a setting
	 * changed. super is called for every item.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if( item.getItemId() == R.id.item_settings ) {
			startActivity(new Intent(this, ActivitySettings.class));
		} else if( item.getItemId() == R.id.item_apps ) {
			startActivity(new Intent(this, ActivityApps.class));
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
