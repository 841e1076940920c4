/*
 * Process-wide settings holder, created lazily by the synchronized instance(), that turns the
 * stored quality choice and the display size into a thumbnail size and MediaStore thumbnail kind.
 * Until reLoadSettings runs, callers get a 0x0 size and MICRO_KIND. Each reLoadSettings call
 * rereads the preferences file and recomputes both values.
 */
package talnevel.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.provider.MediaStore;

public class GlobalSettings 
{
	private Activity m_activity;

	/**
	 * getThumbnailSize returns this Point object itself, so a caller that changes it changes the
	 * shared setting.
	 */
	private Point m_thumbnailSize = new Point(0,0);
	private int m_thumbnailKind = MediaStore.Images.Thumbnails.MICRO_KIND;
	private String m_quality;
	
	public static final String SHARED_FILE_NAME = "talnevel_preferences.xml";

	private static GlobalSettings settings;

	private GlobalSettings()
	{

	}
	
	public static synchronized GlobalSettings instance()
	{
		if (settings == null)
		{
			settings = new GlobalSettings();
		}

		return settings;
	}
	
	public Point getThumbnailSize()
	{
		return m_thumbnailSize;
	}
	
	public int getThumbnailKind()
	{
		return m_thumbnailKind;
	}
	
	public void reLoadSettings(Activity activity)
	{
		m_activity = activity;

		SharedPreferences pref = m_activity.getSharedPreferences(SHARED_FILE_NAME,Context.MODE_PRIVATE);
		m_quality = 
			pref.getString("quality",
			m_activity.getResources().getStringArray(R.array.settings_quality_performance_array)[0]);
		
		Point sizeWindow = new Point();
		sizeWindow.x = m_activity.getWindowManager().getDefaultDisplay().getWidth();
		sizeWindow.y = m_activity.getWindowManager().getDefaultDisplay().getHeight();
		
		// The band is chosen by the longer display side, so orientation does not matter.
		int maxSize = Math.max(sizeWindow.x,sizeWindow.y);

		// Quality must equal "High" or "Medium" exactly; any other stored value takes the lowest
		// branch. Below 1024 the sizes are 400, 256 and 128, and only the last uses MICRO_KIND.
		if(maxSize < 1024)
		{
			if(m_quality.equals("High"))
			{
				m_thumbnailSize = new Point(400,400);
				m_thumbnailKind = MediaStore.Images.Thumbnails.MINI_KIND;
			}
			else if(m_quality.equals("Medium"))
            {
				m_thumbnailSize = new Point(256,256);
				m_thumbnailKind = MediaStore.Images.Thumbnails.MINI_KIND;
            }
			else
			{
				m_thumbnailSize = new Point(128,128);
				m_thumbnailKind = MediaStore.Images.Thumbnails.MICRO_KIND;
			}
        }
		else if(maxSize >= 1024 && maxSize < 1920)
		{
			if(m_quality.equals("High"))
			{
				m_thumbnailSize = new Point(512,512);
				m_thumbnailKind = MediaStore.Images.Thumbnails.MINI_KIND;
			}
			else if(m_quality.equals("Medium"))
            {
				m_thumbnailSize = new Point(400,400);
				m_thumbnailKind = MediaStore.Images.Thumbnails.MINI_KIND;
            }
			else
			{
				m_thumbnailSize = new Point(256,256);
				m_thumbnailKind = MediaStore.Images.Thumbnails.MICRO_KIND;
            }
		}
		else
		{
			// From 1920 up, High and Medium share 512x512, the rest get 400x400, and every case
			// uses MINI_KIND.
			if(m_quality.equals("High") || m_quality.equals("Medium"))
			{
				m_thumbnailSize = new Point(512,512);
				m_thumbnailKind = MediaStore.Images.Thumbnails.MINI_KIND;
			}
			else
			{
				m_thumbnailSize = new Point(400,400);
				m_thumbnailKind = MediaStore.Images.Thumbnails.MINI_KIND;
			}
		}
	}
}
