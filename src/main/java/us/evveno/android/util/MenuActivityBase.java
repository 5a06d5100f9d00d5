/*
 * Maps the hosting activity to a screen index and adjusts the support action bar before the
 * inherited menu is built. The static list gives each top-level screen a position, getScreenIndex
 * reads it, and onCreateMenu calls the nested updater first, then the superclass.
 */
package us.evveno.android.util;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import java.util.ArrayList;
import java.util.List;

import us.evveno.android.CalcActivity;
import us.evveno.android.GraphActivity;
import us.evveno.android.graph.BaseGraphActivityFragment.ViewMode;
import us.evveno.android.lib.LibraryActivity;

public abstract class MenuActivityBase extends MainMenuHandler {
	/**
	 * Positions matter: GraphActivity appears twice so that index 1 is the graph and index 2 its
	 * table mode. indexOf returns the first match, so getScreenIndex has to pick table mode
	 * itself.
	 */
	protected static final List<Class<? extends Activity>> activityClasses = new ArrayList<Class<? extends Activity>>();
	static {
		activityClasses.add(CalcActivity.class);
		activityClasses.add(GraphActivity.class);
		activityClasses.add(GraphActivity.class);
		activityClasses.add(LibraryActivity.class);
	}

	protected static int getScreenIndex(AppCompatActivity activity) {
		int index = activityClasses.indexOf(activity.getClass());
		// Index 1 can only be GraphActivity, so the cast holds; table2d or table3d moves it to 2.
		// Classes not in the list give -1.
		if (index == 1) {
			ViewMode mode = ((GraphActivity) activity).getMode();
			if (mode == ViewMode.table2d || mode == ViewMode.table3d) {
				index = 2;
			}
		}
		return index;
	}

	@Override
	public void onCreateMenu(Menu menu, Activity activity) {
		if (activity instanceof AppCompatActivity) {
			MenuUpdater.updateActionBar((AppCompatActivity) activity);
		}
		super.onCreateMenu(menu, activity);
	}

	private static class MenuUpdater {
		protected static void updateActionBar(AppCompatActivity activity) {
			ActionBar ab = activity.getSupportActionBar();
			if (ab != null) {
				int screenIndex = getScreenIndex(activity);
				if (screenIndex == -1) {
					// this is a separate activity, enable back navigation
					ab.setDisplayHomeAsUpEnabled(true);
				} else if (ScreenUtils.isScreenSupported(activity)) {
					// On supported screens only the library gets an Up button.
					if (activity instanceof LibraryActivity) {
						ab.setDisplayHomeAsUpEnabled(true);
					}
				} else if (ScreenUtils.isXLargeScreen(activity)) {
				}
			}
		}
	}
}
