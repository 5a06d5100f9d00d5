/*
 * Builds the 2D graph screen: it inflates the graph layout, reports its title and the graph2d view
 * mode, and manages the options menu. On phones, preparing the menu syncs three checkable point
 * items with per-workspace shared preferences; on tablets, the points and 3D items are hidden.
 * Selecting one of those three items flips its check, applies the new value to the Graph2DView
 * settings, redraws the view and stores the value under the matching preference key. Other items
 * open the points list, the domain dialog, the graph settings screen or the 3D mode, and unknown
 * ids go to the base fragment.
 */
package us.evveno.android.graph;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import us.evveno.android.SettingsActivity;
import us.evveno.android.calc.base.R;
import us.evveno.android.util.SettingsPrefs;

public class GraphFragment extends BaseGraphActivityFragment {

	@Override
	public int getTitleNumber() {
		return R.string.graph_name;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.graph2d_view, container, false);

		return view;
	}

	@Override
	public ViewMode getViewMode() {
		return ViewMode.graph2d;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// On tablets, both items are hidden and the preference state is not read at all.
		if (activity.isTablet()) {
			menu.findItem(R.id.menuGraphPoints).setVisible(false);
			menu.findItem(R.id.menuGraph3D).setVisible(false);
		} else {
			SharedPreferences settings =
					SettingsPrefs.getPrefsForWorkspace(activity, activity.getWorkspace());

			MenuItem item = menu.findItem(R.id.menuGraphPoints);
			// The points item can be absent from the inflated menu, so it is checked before its
			// submenu is used.
			if (item != null) {
				SubMenu subMenu = item.getSubMenu();
				// The defaults are that roots and criticals start checked and intersections start
				// unchecked; the same keys are written back in onOptionsItemSelected.
				subMenu.findItem(R.id.menuGraphPointsRoots).setChecked(settings.getBoolean("showRoots", true));
				subMenu.findItem(R.id.menuGraphPointsCriticals).setChecked(settings.getBoolean("showCriticals", true));
				subMenu.findItem(R.id.menuGraphPointsIntersections).setChecked(settings.getBoolean("showIntersections", false));
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.options_graph2d, menu);
		// The value 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM; the base fragment adds its own items
		// after these.
		android.support.v4.view.MenuItemCompat.setShowAsAction(menu.findItem(R.id.menuGraphPoints), 1);
		android.support.v4.view.MenuItemCompat.setShowAsAction(menu.findItem(R.id.menuGraph3D), 1);

		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		final int itemId = item.getItemId();
		SharedPreferences.Editor edit;
		if (itemId == R.id.menuGraphPointsRoots) {
			// The platform does not toggle the check itself, so the new state is the negation of
			// the current one; an unchecked item gives true.
			final boolean checked = !item.isChecked();
			((Graph2DView) graphView).getSettings().setShowAxes(checked);
			item.setChecked(checked);
			graphView.invalidate();

			// apply() stores the change in memory at once and writes it to disk in the background.
			edit = SettingsPrefs.getPrefsForWorkspace(activity, activity.getWorkspace()).edit();
			edit.putBoolean("showRoots", checked);
			edit.apply();
		} else if (itemId == R.id.menuGraphPointsCriticals) {
			final boolean checked = !item.isChecked();
			((Graph2DView) graphView).getSettings().setShowGrid(checked);
			item.setChecked(checked);
			graphView.invalidate();

			edit = SettingsPrefs.getPrefsForWorkspace(activity, activity.getWorkspace()).edit();
			edit.putBoolean("showCriticals", checked);
			edit.apply();
		} else if (itemId == R.id.menuGraphPointsIntersections) {
			final boolean checked = !item.isChecked();
			((Graph2DView) graphView).getSettings().setShowTicks(checked);
			item.setChecked(checked);
			graphView.invalidate();

			edit = SettingsPrefs.getPrefsForWorkspace(activity, activity.getWorkspace()).edit();
			edit.putBoolean("showIntersections", checked);
			edit.apply();
		} else if (itemId == R.id.menuGraphPointsList) {
			((Graph2DView) graphView).showPointsList();
		} else if (itemId == R.id.menuGraphSetDomain) {
			((Graph2DView) graphView).showDomainDialog();
		} else if (itemId == R.id.menuGraphMore) {
			// Opens the settings activity directly on its settings fragment, with no header list,
			// limited to the cartesian, polar and parametric categories.
			Intent preferences = new Intent(activity, SettingsActivity.class);
			preferences.setAction("graph");
			preferences.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, R.string.graph_settings);
			preferences.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
					"us.evveno.android.SettingsFragment");
			Bundle args = new Bundle();
			args.putString("action", "graph");
			args.putStringArray("categories", new String[] {"cartesian", "polar", "parametric"});
			preferences.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
			preferences.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
			activity.startActivity(preferences);
		} else if (itemId == R.id.menuGraph3D) {
			// The mode is passed by the enum constant's name.
			activity.setMode(ViewMode.graph3d.name());
		} else {
			// Any id not matched above is left to the base fragment, which decides the return
			// value.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public String getDefaultGraphKey() {
		return "graph_history";
	}

	@Override
	public String getDefaultTableKey() {
		return "sin x";
	}
}
