/*
 * Shows one item of an image list full screen in a dialog and lets the user fling between items,
 * rotate, share, play a video or view details. Each position change goes through
 * triggerFullSizePhotoLoad, which hands the list and m_fullSizeLoadCB to a fresh ImageGetter.
 * Loaded bitmaps return through imageLoaded and are drawn by setImage only if they still match
 * m_currentPos. Displayed bitmaps live in each view's tag, and replaced ones pass through a
 * one-slot queue that recycles them one step later; the rotation thread shares that queue, and
 * dismiss recycles whatever it still holds.
 */
package talnevel.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ortiz.touch.TouchImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import talnevel.gallery.IImage;

public class FullSizePhotoDialog extends Dialog {
	/**
	 * Shared by both image views' touch listeners; only its onFling acts, and every other callback
	 * returns false or does nothing.
	 */
	GestureDetector m_gestureDetectorFromLibrary;
	private Context m_context;
	
	private ListView m_lvDetails;
	
	/**
	 * Whichever of the photo or video view setImage filled last; rotation works on it, and it
	 * stays null until the first image arrives.
	 */
	private TouchImageView m_currentImageView;
	private TouchImageView m_ivFullSizePhoto;
	private TouchImageView m_ivFullSizeVideo;
	
	private ImageButton m_btnPlayVideo;
	private ImageButton m_btnRotateCW;
	private ImageButton m_btnRotateCCW;
	private ImageButton m_btnShare;
	private ImageButton m_btnDetails;
	private TextView m_tvTitle;
	private TextView m_tvCounter;
	private ProgressBar m_progressFullPhoto;
	private ArrayList<IImage> m_imageList;
	private Bitmap m_bmp;
	
	private int m_startPos;
	private int m_currentPos;
	/**
	 * Both are replaced with new instances on every triggerFullSizePhotoLoad call.
	 */
	private ImageGetter m_getter;
	private GetterHandler m_getterHandler;
	/**
	 * Asks for a thumbnail at every offset and a full image only at offset 0, with a size of 4096.
	 * loadOrder is a one-element array whose only entry is 0 by Java's default initialisation.
	 */
	private ImageGetterCallback m_fullSizeLoadCB = 
		new ImageGetterCallback()
		{
			@Override
			public void completed() {
			}

			@Override
			public boolean wantsThumbnail(int pos, int offset) {
				return true;
			}

			@Override
			public boolean wantsFullImage(int pos, int offset) {
				return offset == 0? true : false;
			}
			
			@Override
			public int fullImageSizeToUse(int pos, int offset) {
				return 4096;
			}

			@Override
			public int[] loadOrder() {
				return new int[1];
			}
			
			@Override
			public void imageLoaded(int pos, int offset, RotateBitmap bitmap, boolean isThumb) 
			{	
				// Only results for m_currentPos are drawn: a load still running for a position
				// flung away from is dropped. Both thumbnail and full image come through here, and
				// isThumb tells them apart.
				if(pos == m_currentPos)
				{
					setImage(m_currentPos, bitmap.getBitmap(), isThumb);
				}
			}
		};
	/**
	 * Bound to the looper of the thread that builds the dialog; rotation results are posted
	 * through it so the views are updated on that thread.
	 */
	private Handler m_handler = new Handler();
	
	private boolean m_recycleDone = false;
	/**
	 * Holds at most one bitmap between calls, since recycleBitmapIfExists removes one before
	 * adding one. Access is synchronized because the rotation thread also uses it.
	 */
	private Queue<Bitmap> m_bmpQueue = new LinkedList<Bitmap>();

	public FullSizePhotoDialog(Context context,
			ArrayList<IImage> imageList, 
			Bitmap bmpStart, 
			int startPos) 
	{
		super(context);
		this.m_context = context;
		this.m_imageList = imageList;
		this.m_bmp = bmpStart;
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.layout_full_size_photo);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		m_gestureDetectorFromLibrary = new GestureDetector(context, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) 
			{
				boolean retval = false;
				boolean doFlip = false;
				int currentPos = m_currentPos;
				// A fling counts only if vertical speed is under 5000 and horizontal speed is
				// beyond 2000 either way. A positive X fling steps back one item and a negative
				// one steps forward, both clamped to the list. For example, at index 9 of 10 a
				// forward fling gives min(9, 10) = 9.
				if (Math.abs(velocityY) < 5000) 
				{
					if (velocityX > 2000) 
					{
						currentPos = Math.max(0, currentPos - 1);
						doFlip = true;
					} 
					else if (velocityX < -2000) 
					{
						currentPos = Math.min(m_imageList.size()-1,currentPos + 1);
						doFlip = true;
					}
				}
				
				// Only a real change of position reloads and reports the fling as consumed; in the
				// clamped example the index is unchanged, so it returns false and nothing loads.
				if (doFlip && m_currentPos != currentPos) {
					retval = true;
					m_currentPos = currentPos;
					triggerFullSizePhotoLoad(m_currentPos);			
					return retval;
				}
				return retval;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
		
		// startPos must be a valid index, since setImage and the button handlers index m_imageList
		// with m_currentPos unchecked.
		m_startPos = startPos;
		m_currentPos = m_startPos;

		m_ivFullSizePhoto = (TouchImageView)this.findViewById(R.id.iv_full_size_photo);
		m_ivFullSizeVideo = (TouchImageView)this.findViewById(R.id.iv_full_size_video);
		m_progressFullPhoto = (ProgressBar)this.findViewById(R.id.pb_full_photo);
		m_btnPlayVideo = (ImageButton)this.findViewById(R.id.ib_play_video);
		m_btnShare = (ImageButton)this.findViewById(R.id.ib_share);
		m_btnRotateCW = (ImageButton)this.findViewById(R.id.ib_cw);
		m_btnRotateCCW = (ImageButton)this.findViewById(R.id.ib_ccw);
		m_btnDetails = (ImageButton)this.findViewById(R.id.ib_details);
		m_tvCounter = (TextView)this.findViewById(R.id.tv_counter);
		m_tvTitle = (TextView)this.findViewById(R.id.tv_title);
		m_lvDetails = (ListView)this.findViewById(R.id.lv_details);
		
		m_lvDetails.setVisibility(View.INVISIBLE);
		m_btnRotateCW.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				rotateCurrentImage(90, m_btnRotateCW);				
			}});
		
		m_btnRotateCCW.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				rotateCurrentImage(-90, m_btnRotateCCW);				
			}});
		
		m_btnDetails.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// Works as a toggle, and each show rebuilds the rows from the current item.
				if(!m_lvDetails.isShown())
				{
					fillDetailsAndShow();
				}
				else
				{
					m_lvDetails.setVisibility(View.INVISIBLE);
				}
			}});
		
		m_btnShare.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				IImage imageSelected = m_imageList.get(m_currentPos);
				Util.shareImage(m_context, imageSelected);
			}});
		
		m_ivFullSizePhoto.setOnTouchListener(
			new View.OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{	
					// While zoomed, touches skip the detector and return false, so panning a
					// zoomed image never turns into a fling, and the view's own touch handling
					// still runs.
					boolean retVal = m_ivFullSizePhoto.isZoomed()? false : m_gestureDetectorFromLibrary.onTouchEvent(event);		
					return retVal;
				}
			});
		
		m_ivFullSizeVideo.setOnTouchListener(
			new View.OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{	
					boolean retVal = m_ivFullSizeVideo.isZoomed()? false : m_gestureDetectorFromLibrary.onTouchEvent(event);		
					return retVal;
				}
			});
		
		m_btnPlayVideo.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					IImage imageSelected = m_imageList.get(m_currentPos);
					if(imageSelected != null)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW,imageSelected.fullSizeImageUri());
						// A wider-than-tall item asks for landscape: 1920x1080 gives 1.78, so
						// landscape, while a square 1.0 gives portrait.
						intent.putExtra("android.intent.extra.screenOrientation", 	
								(float)imageSelected.getWidth()/(float)imageSelected.getHeight() > 1?
										ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						m_context.startActivity(intent);
					}
				}
			});
		
		// Starts the first load; the progress bar shows until setImage hides it.
		triggerFullSizePhotoLoad(m_currentPos);
	}
	
	protected void fillDetailsAndShow() 
	{
		IImage imageSelected = m_imageList.get(m_currentPos);
		if(imageSelected != null)
		{
			// listCols fixes the row order because HashMap iteration order is unspecified; getView
			// then looks each value up by its key.
			final ArrayList<String> listCols = new ArrayList<String>();
			final HashMap<String,String> detailsMedia = pullDetailsFromImage(imageSelected, listCols);
			
			final LayoutInflater inflater = LayoutInflater.from(this.m_context);
			m_lvDetails.setAdapter(new BaseAdapter(){
	
				@Override
				public View getView(int position, View convertView, ViewGroup parent) 
				{
					// Recycled rows are reused, so both text fields are always overwritten.
					if(convertView == null)
					{
						convertView = inflater.inflate(R.layout.layout_listview_details, null);
					}
					
					TextView tvKey = (TextView)convertView.findViewById(R.id.tv_key);
					TextView tvValue = (TextView)convertView.findViewById(R.id.tv_value);
					tvKey.setText(listCols.get(position));
					
					String value = detailsMedia.get(listCols.get(position));
					tvValue.setText(value);
					return convertView;
				}
	
				@Override
				public long getItemId(int position) {
					return position;
				}
	
				@Override
				public Object getItem(int position) {
					return listCols.get(position);
				}
	
				@Override
				public int getCount() {
					return listCols.size();
				}});
			
			m_lvDetails.setVisibility(View.VISIBLE);
		}
	}

	private HashMap<String, String> pullDetailsFromImage(IImage image, ArrayList<String> propertiesList) 
	{
		// Each key goes into both the map and propertiesList, keeping the two in step; the caller
		// passes an empty list.
		HashMap<String,String> mapDetails = new HashMap<String,String>();
		mapDetails.put("Name", image.getTitle());
		propertiesList.add("Name");
		
		mapDetails.put("Path", image.getDataPath());
		propertiesList.add("Path");
		
		mapDetails.put("Media Type", image.getMimeType());
		propertiesList.add("Media Type");
		
		// The time is read as epoch milliseconds and shown in the default time zone.
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(image.getDateTaken());
		// Calendar months are zero-based, hence +1. HOUR is the 12-hour field, its 0 shown as 12,
		// and is paired with the AM/PM suffix.
		String dateTime = String.format("%d/%d/%d %02d:%02d:%02d %s",
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH)+1,
				cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR),
				cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND),
				cal.get(Calendar.AM_PM)==0? "AM" : "PM");
		
		mapDetails.put("DateTime", dateTime);
		propertiesList.add("DateTime");
		
		mapDetails.put("Width", Integer.toString(image.getWidth()));
		propertiesList.add("Width");
		
		mapDetails.put("Height", Integer.toString(image.getHeight()));
		propertiesList.add("Height");
		
		String fileSize = Util.getFileSizeAsStr(Util.getFileSize(image, this.m_context.getContentResolver()));
		mapDetails.put("FileSize", fileSize);
		propertiesList.add("FileSize");
		
		// Only videos get a Duration row, so they show one more row than photos.
		boolean isVideo = ImageManager.isVideo(image);
		if(isVideo)
		{
			mapDetails.put("Duration", image.getDuration());
			propertiesList.add("Duration");
		}

		return mapDetails;
	}

	protected void rotateCurrentImage(final int angle, final ImageButton btnRotation) 
	{
		if(m_currentImageView != null)
		{
			// Disabling the view also stops its touch listener, so no fling can change the current
			// item while the rotation runs.
			btnRotation.setEnabled(false);
			m_currentImageView.setEnabled(false);
			
			// The source is the bitmap setImage stored in the tag, not the view's drawable.
			final Bitmap bmp = (Bitmap)m_currentImageView.getTag();
			if(bmp != null && !bmp.isRecycled())
			{
				Thread t = new Thread(
					new Runnable()
					{
						@Override
						public void run()
						{
							// The source bitmap is queued rather than recycled at once, because
							// the view keeps drawing it until the posted runnable swaps in the
							// rotated copy.
							final Bitmap bmpRotated = Util.rotate(bmp, angle, false);
							recycleBitmapIfExists(bmp);
							m_handler.post(
								new Runnable()
								{
									@Override
									public void run() 
									{
										if(m_currentImageView != null)
										{
											m_currentImageView.setImageBitmap(bmpRotated);
											m_currentImageView.setTag(bmpRotated);
											m_currentImageView.setEnabled(true);
											btnRotation.setEnabled(true);
										}
									}});
						}});
				
				t.start();
			}
		}	
	}

	private void setImage(int position, 
			Bitmap bmp, 
			boolean isThumb) 
	{
		IImage image = m_imageList.get(position);	
		
		boolean isVideo = ImageManager.isVideo(image);
		if(isVideo)
		{
			// For a video the progress bar is hidden at once, whether the bitmap is a thumbnail or
			// not.
			m_ivFullSizePhoto.setVisibility(View.INVISIBLE);
			m_progressFullPhoto.setVisibility(View.INVISIBLE);
			
			m_ivFullSizeVideo.setVisibility(View.VISIBLE);
			recycleImageViewBitmapIfExists(m_ivFullSizeVideo);
			m_ivFullSizeVideo.setImageBitmap(bmp);
			m_ivFullSizeVideo.setTag(bmp);
			m_btnPlayVideo.setVisibility(View.VISIBLE);
			
			m_currentImageView = m_ivFullSizeVideo;
		}
		else
		{
			// For a photo, a thumbnail leaves the progress bar showing until the full image
			// arrives.
			if(!isThumb)
			{
				m_progressFullPhoto.setVisibility(View.INVISIBLE);
			}
			
			m_btnPlayVideo.setVisibility(View.INVISIBLE);
			m_ivFullSizePhoto.setVisibility(View.VISIBLE);
			m_ivFullSizeVideo.setVisibility(View.INVISIBLE);
			
			// The previous bitmap goes into the deferred queue before it is replaced, so the view
			// never draws an already recycled bitmap.
			recycleImageViewBitmapIfExists(m_ivFullSizePhoto);
			m_ivFullSizePhoto.setImageBitmap(bmp);
			m_ivFullSizePhoto.setTag(bmp);
			m_currentImageView = m_ivFullSizePhoto;
		}

		m_lvDetails.setVisibility(View.INVISIBLE);
		// Shows a 1-based counter; position 0 of 12 reads "1/12".
		m_tvCounter.setText(String.format("%d/%d",position+1,m_imageList.size()));
		m_tvTitle.setText(image.getTitle());
	}
	
	private void recycleBitmapIfExists(Bitmap bmp) 
	{	
		synchronized (m_bmpQueue) 
		{
			// If the view showed A and then B replaces it, A is queued. When C replaces B, A is
			// recycled and B waits in the queue.
			if(m_bmpQueue.size() > 0)
			{
				Bitmap oldBmp = m_bmpQueue.poll();
				if(oldBmp != null && !oldBmp.isRecycled())
				{
					oldBmp.recycle();
				}
			}
			
			m_bmpQueue.add(bmp);
		}
	}
	
	private void recycleImageViewBitmapIfExists(TouchImageView imgView)
	{
		Bitmap bmp = (Bitmap)imgView.getTag();
		if(bmp != null && !bmp.isRecycled())
		{
			recycleBitmapIfExists(bmp);
		}
	}
	
	private void triggerFullSizePhotoLoad(int pos)
	{
		// A new getter and handler are built for each position change, and the handler runs on the
		// main looper.
		m_getter = new ImageGetter(m_context.getContentResolver());
		m_getterHandler = new GetterHandler(m_context.getMainLooper());
		m_getter.setPosition(pos, m_fullSizeLoadCB, m_imageList, m_getterHandler);
		m_progressFullPhoto.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void dismiss() 
	{
		// Recycles every queued bitmap not already recycled, under the same lock the rotation
		// thread uses.
		super.dismiss();
		synchronized (m_bmpQueue) 
		{
			for (final Bitmap bmp : m_bmpQueue) 
			{
				if (!bmp.isRecycled()) 
				{
					bmp.recycle();
				}
			}
		}
	}
}
