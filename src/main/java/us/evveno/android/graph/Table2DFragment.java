/*
 * Fragment for the 2D table mode. It inflates the table2d layout and options menu, and turns the
 * third Save submenu entry into a CSV export handled through MainMenuHandler with the fragment's
 * view and expressions. When the 3D menu item is picked, it switches the activity to the 3D table.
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
import us.evveno.android.util.MainMenuHandler;

public class Table2DFragment extends BaseGraphActivityFragment {
	@Override
	public int getTitleNumber() {
		return R.string.table_name;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View form = inflater.inflate(R.layout.table2d_view, container, false);
		return form;
	}
	
	@Override
	public ViewMode getViewMode() {
		return ViewMode.table2d;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// On tablets the menu item that switches to the 3D table is hidden.
		if(activity.isTablet()) {
			menu.findItem(R.id.menuGraph3D).setVisible(false);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.options_table2d, menu);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.menuGraph3D), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
		// Index 2 is the third item of the Save submenu; its title and click listener are replaced
		// after the superclass call has run.
		MenuItem menuItem = menu.findItem(R.id.menuSave).getSubMenu().getItem(2);
		menuItem.setTitle(R.string.save_table_as_csv_menu);
		menuItem.setOnMenuItemClickListener(MainMenuHandler.createMenuClickListener(activity, (Table2DView)graphView, expressions));
		// Clears the item's action provider, leaving the click listener set above to handle it.
		MenuItemCompat.setActionProvider(menuItem, null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == R.id.menuGraph3D) {
			activity.setMode(ViewMode.table3d.name());
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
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
