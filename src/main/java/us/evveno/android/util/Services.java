/*
 * Static holders for the app's shared helpers; the fields are not final, so any of them can be
 * replaced by assigning another instance.
 */
package us.evveno.android.util;

import us.evveno.android.market.MarketHelper;

/**
 * Singleton store for services.
 */

public class Services {
    public static DialogHelper calcService = new DialogHelper();
    public static MenuHookAdapter graphService = new ActionMenuHandler();
    public static MarketHelper billingService = new MarketHelper();
    public static ActivityHooks analyticsService = new ActivityHooks();
}
