/*
 * Routes navigation-drawer choices to screens, both from a NavigationView menu and from a plain
 * list adapter. Each callback maps the choice to an Intent, closes the drawer from the start edge,
 * clears AppEnvironment.drawerClosed and starts the Intent with CLEAR_TOP and SINGLE_TOP, so an
 * existing instance of the target is brought forward instead of stacked again. Graph and table
 * share GraphActivity and differ only by the "mode" extra, and library screens differ by the
 * "group" extra.
 */
package us.evveno.android.util;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import us.evveno.android.CalcActivity;
import us.evveno.android.GraphActivity;
import us.evveno.android.HelpActivity;
import us.evveno.android.SettingsActivity;
import us.evveno.android.calc.base.R;
import us.evveno.android.lib.LibraryActivity;

public class DrawerItemListener implements NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemClickListener {

    private Activity activity;
    private DrawerLayout drawerLayout;

    public DrawerItemListener(Activity activity, DrawerLayout drawerLayout) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
    }

    /**
     * NavigationView click listener
     *
     * @param item clicked menu item
     * @return true
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        Intent intent = null;
        if (id == R.id.menuCalc) {
            intent = new Intent(activity, CalcActivity.class);
        } else if (id == R.id.menuGraph) {
            intent = new Intent(activity, GraphActivity.class);
            intent.putExtra("mode", "graph");
        } else if (id == R.id.menuTable) {
            intent = new Intent(activity, GraphActivity.class);
            intent.putExtra("mode", "table");
        } else if (id == R.id.menuConstants) {
            intent = new Intent(activity, LibraryActivity.class);
            intent.putExtra("group", 0);
        } else if (id == R.id.menuFunctions) {
            intent = new Intent(activity, LibraryActivity.class);
            intent.putExtra("group", 1);
        } else if (id == R.id.menuHelp) {
            intent = new Intent(activity, HelpActivity.class);
        } else if (id == R.id.menuSettings) {
            intent = new Intent(activity, SettingsActivity.class);
        } else if (Services.graphService.onMenuClosed(activity, id)) {
        }

        // The drawer closes for every id, including ids that start no screen, so an unmatched item
        // still dismisses it.
        drawerLayout.closeDrawer(Gravity.START);
        AppEnvironment.drawerClosed = false;

        // intent stays null for ids that match none of the listed items; those ids are first
        // passed to Services.graphService.onMenuClosed.
        if (intent != null) {
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            activity.startActivity(intent);
        }


        // Returning true marks the item as handled for the NavigationView, whatever its id.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;

        // Positions follow the adapter's row order: 0 calculator, 1 graph, 2 table, and 4 to 6 the
        // library groups 0 to 2. Position 3, or any other position, starts nothing and only closes
        // the drawer.
        switch (position) {
            case 0:
                intent = new Intent(activity, CalcActivity.class);
                break;
            case 1:
                intent = new Intent(activity, GraphActivity.class);
                intent.putExtra("mode", "graph");
                break;
            case 2:
                intent = new Intent(activity, GraphActivity.class);
                intent.putExtra("mode", "table");
                break;
            case 4:
                intent = new Intent(activity, LibraryActivity.class);
                intent.putExtra("group", 0);
                break;
            case 5:
                intent = new Intent(activity, LibraryActivity.class);
                intent.putExtra("group", 1);
                break;
            case 6:
                intent = new Intent(activity, LibraryActivity.class);
                intent.putExtra("group", 2);
                break;
        }
        drawerLayout.closeDrawer(Gravity.START);
        AppEnvironment.drawerClosed = false;
        if (intent != null) {
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            activity.startActivity(intent);
        }
    }
}
