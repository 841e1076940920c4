/*
 * Shows the full-size photo layout as an activity, attaching no listeners or data to its views.
 */
package talnevel.ui;

import android.app.Activity;
import android.os.Bundle;

public class ActivityPhotoViewer extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_full_size_photo);
	}
}
