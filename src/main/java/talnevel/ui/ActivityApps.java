/*
 * Loads the Apps-section ad when the screen is created and destroys it when the screen is
 * destroyed; each instance owns its own AdController.
 */
package talnevel.ui;

import android.app.Activity;
import android.os.Bundle;

import com.tfgedjuvdjueokcwto.AdController;

/**
 * The menu's Apps screen: the ad SDK's offer for its own section.
 */
public class ActivityApps extends Activity {
	private AdController m_adController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_adController = new AdController(this, "YOUR_APPS_SECTION_ID");
		m_adController.loadAd();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// m_adController is always set, because onCreate runs before onDestroy.
		m_adController.destroyAd();
	}
}
