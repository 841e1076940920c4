// Stand-in for the ad SDK, which no registry here serves: only the members that the app calls.
package com.appfireworks.android.listener;

public interface AppModuleListener {
	void onModuleLoaded();

	void onModuleFailed();

	void onModuleClosed();

	void onModuleCached();
}
