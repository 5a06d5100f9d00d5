/*
 * Fragment for the 3D table mode, mirroring the 2D one. It inflates the table3d layout and menu
 * and hides the third Save submenu entry. When the 2D menu item is picked, it switches the
 * activity to the 2D table.
 */
package us.evveno.android.graph;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import us.evveno.android.calc.base.R;

public class Table3DFragment extends BaseGraphActivityFragment {
	@Override
	public int getTitleNumber() {
		return R.string.table3d_name;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View form = inflater.inflate(R.layout.table3d_view, container, false);
		return form;
	}
	
	@Override
	public ViewMode getViewMode() {
		return ViewMode.table3d;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// On tablets the menu item that switches to the 2D table is hidden.
		if(activity.isTablet()) {
			menu.findItem(R.id.menuGraph2D).setVisible(false);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.options_table3d, menu);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.menuGraph2D), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
		// The third Save entry (index 2) is hidden in this mode.
		MenuItem menuItem = menu.findItem(R.id.menuSave).getSubMenu().getItem(2);
		menuItem.setVisible(false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == R.id.menuGraph2D) {
			// The mode is set by the enum constant's name, so the string passed is "table2d".
			activity.setMode(ViewMode.table2d.name());
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public String getDefaultGraphKey() {
		return "graph3d_history";
	}

	@Override
	public String getDefaultTableKey() {
		return "sin(xy)";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
}
