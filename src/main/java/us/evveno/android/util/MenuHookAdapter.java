/*
 * Supplies menu hooks that do nothing: the create, prepare and destroy hooks are empty and both
 * open and closed hooks return false, so a subclass overrides only the hooks it needs.
 */
package us.evveno.android.util;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.Menu;

/**
 * Default menu hooks do nothing
 *
 */
public class MenuHookAdapter {

	public MenuHookAdapter() {
		super();
	}

	public void onCreateMenuFragment(Menu menu, Fragment fragment) {
	}

	public void onCreateMenu(Menu menu, Activity activity) {
	}

	public void onPrepareMenu(Menu menu, Activity activity) {
	}

	public void onDestroyMenu(Menu menu, Activity activity) {
	}

	public boolean onMenuOpened(Activity activity, int featureId) {
		return false;
	}

	public boolean onMenuClosed(Activity activity, int featureId) {
		return false;
	}

}
