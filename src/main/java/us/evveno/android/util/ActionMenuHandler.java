/*
 * Handles action-bar clicks and prepares the options menu for the calculator screens. The home
 * item finishes the activity, the upgrade item opens the store page with campaign tracking
 * parameters and logs an "Upgrade" click, and any other id is left to the base class. Before the
 * menu shows, the upgrade item is hidden once a device license is active, and otherwise shown in
 * the bar with its text when there is room.
 */
package us.evveno.android.util;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import us.evveno.android.calc.base.R;

public class ActionMenuHandler extends MenuActivityBase {

    @Override
    public boolean onMenuOpened(Activity activity, int id) {
        boolean handled = true;
        if (id == android.R.id.home) {
            activity.finish();
        } else if (id == R.id.menu_upgrade) {
            Services.billingService.openProductPage(activity,
                    "com.edu.calculator.tools.math",
                    "utm_source=app&utm_medium=menu&utm_campaign=menu_p1");
            Services.analyticsService.trackEvent(activity, "Upgrade", "PRO", "click");
        } else {
            handled = super.onMenuOpened(activity, id);
        }
        return handled;
    }

    @Override
    public void onPrepareMenu(Menu menu, Activity activity) {
        super.onPrepareMenu(menu, activity);

        MenuItem upgradeMenu = menu.findItem(R.id.menu_upgrade);
        // Layouts without an upgrade item skip this block, so a null from findItem is expected.
        if (upgradeMenu != null) {
            if (DeviceLicense.isLicenseActive()) {
                upgradeMenu.setVisible(false);
                android.support.v4.view.MenuItemCompat.setShowAsAction(upgradeMenu,
                        MenuItem.SHOW_AS_ACTION_NEVER);
            } else {
                upgradeMenu.setVisible(true);
                android.support.v4.view.MenuItemCompat.setShowAsAction(upgradeMenu,
                        MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }

        MenuItem adsDebugMenu = menu.findItem(R.id.menu_ads_debug);
        // The ads debug item is made visible in any menu that contains it.
        if (adsDebugMenu != null) {
            adsDebugMenu.setVisible(true);
        }
    }
}
