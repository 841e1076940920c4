/*
 * Settings screen that builds its preference list from R.xml.app_settings and mirrors three list
 * choices into the named preferences file. onResume seeds each list's default from that file, and
 * onPause copies the current selections back into it. GlobalSettings.reLoadSettings later reads
 * "quality" from the same file.
 */
package talnevel.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

/**
 * Implementor of the application settings dialog
 */
public class ActivitySettings extends PreferenceActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.app_settings);
	}
	
	@Override
	protected void onResume()
	{
		// load and bind values to appropriate settings
		SharedPreferences pref = getSharedPreferences(GlobalSettings.SHARED_FILE_NAME,Context.MODE_PRIVATE);
		
		// Each default is the stored value, or the first entry of the matching resource array when
		// nothing was saved yet. The keys "sortby", "sortorder" and "quality" must match the keys
		// in app_settings, or findPreference returns null and the cast call fails.
		String[] arraySort = getResources().getStringArray(R.array.settings_sort_array);
		ListPreference pref_sort = (ListPreference)findPreference("sortby");
		pref_sort.setDefaultValue(pref.getString("sortby",arraySort[0]));

		String[] arraySortOrder = getResources().getStringArray(R.array.settings_sort_order_array);
		ListPreference pref_sort_order = (ListPreference)findPreference("sortorder");
		pref_sort_order.setDefaultValue(pref.getString("sortorder",arraySortOrder[0]));
		
		String[] arrayQuality = getResources().getStringArray(R.array.settings_quality_performance_array);
		ListPreference pref_perf = (ListPreference)findPreference("quality");
		pref_perf.setDefaultValue(pref.getString("quality",arrayQuality[0]));
		
		// super.onResume runs only after the defaults are set.
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Each value is written with its own commit, so the three keys are saved one after another
		// rather than in one transaction.
		SharedPreferences pref = getSharedPreferences(GlobalSettings.SHARED_FILE_NAME,Context.MODE_PRIVATE);
		String valueSortBy = ((ListPreference)findPreference("sortby")).getValue();
		pref.edit().putString("sortby", valueSortBy).commit();
		
		String valueSortOrder = ((ListPreference)findPreference("sortorder")).getValue();
		pref.edit().putString("sortorder", valueSortOrder).commit();
		
		String valueQuality = ((ListPreference)findPreference("quality")).getValue();
		pref.edit().putString("quality", valueQuality).commit();
	}
};
