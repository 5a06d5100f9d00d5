/*
 * Drives the calculator screens under Robolectric along two paths. In the first, the local
 * EvaluationServer refuses the licence check and the user goes on with a free copy, which caps
 * input length and graph points. In the second, ad banners show on the graph and library screens,
 * and each opened screen is recorded as a FirebaseAnalytics event. The helpers open a screen by
 * firing a navigation drawer item on CalcActivity and then building the Activity from the Intent
 * it started. They also pump the main looper until a condition holds.
 */
package us.evveno.android.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

import us.evveno.android.CalcActivity;
import us.evveno.android.GraphActivity;
import us.evveno.android.calc.base.R;
import us.evveno.android.graph.GraphView;
import us.evveno.android.lib.LibraryActivity;
import us.evveno.android.util.SettingsPrefs;
import us.evveno.stub.EvaluationServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LicenceAdsTest {

    /**
     * Polls cond up to 400 times, draining the main looper and sleeping 25 ms between tries, so
     * work posted back to the main thread gets to run. That bounds the wait at about 400 × 25 ms =
     * 10 s plus looper work, after which the final assertTrue fails the test if cond still does
     * not hold.
     */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(cond.getAsBoolean());
    }

    /**
     * Builds the started Activity through setup and visible from the same Intent, so it gets the
     * extras and its views are laid out. getNextStartedActivity takes the Intent off calc's queue,
     * so each call sees the activity started by its own tap.
     */
    static <T extends Activity> T open(CalcActivity calc, int drawerItem, Class<T> type) {
        ((NavigationView) calc.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(drawerItem, 0);
        Intent intent = shadowOf(calc).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** The banner the ad stand-in lays out in a screen's ad area, or null. */
    static TextView banner(Activity activity, int adArea) {
        // Pending main-thread work is drained first, so a banner added after layout is already in
        // the container.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup adView = ((ViewGroup) activity.findViewById(adArea)).findViewById(R.id.adView);
        // The banner is the first child of the adView container, and an empty container is
        // reported as null.
        return adView.getChildCount() == 0 ? null : (TextView) adView.getChildAt(0);
    }

    @Test
    public void startCheckFailsRetryIsRefusedAgainAndTheFreeCopyGoesOn() throws Exception {
        CalcActivity calc = Robolectric.buildActivity(CalcActivity.class).setup().visible().get();
        // The server listens on the port of the app's base_url, so requests the app sends to that
        // URL reach it.
        EvaluationServer.start(new URL(calc.getString(R.string.base_url)).getPort());
        try {
            checkFailsAndGoesOnFree(calc);
        } finally {
            // Stopped in finally so the server is shut down even when an assertion in the check
            // fails.
            EvaluationServer.stop();
        }
    }

    private static void checkFailsAndGoesOnFree(CalcActivity calc) throws Exception {
        // A one-element array lets the lambda below keep the Intent it finds, since a lambda can
        // only capture effectively final locals.
        Intent[] failed = new Intent[1];
        waitFor(() -> {
            // Started activities are read from the application's shadow, and each poll takes one
            // Intent off the queue. Intents for other classes are dropped until the
            // LicenseCheckActivity one appears.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(LicenseCheckActivity.class.getName())) {
                failed[0] = next;
            }
            return failed[0] != null;
        });
        LicenseCheckActivity check = Robolectric.buildActivity(LicenseCheckActivity.class, failed[0]).setup().visible().get();
        View failedPanel = check.findViewById(R.id.license_failed);
        // The check screen opens with its failure panel showing.
        assertEquals(View.VISIBLE, failedPanel.getVisibility());
        check.findViewById(R.id.retryButton).performClick();
        // The status view shows right after the retry tap, and the wait below then lets the
        // retried check run until the failure panel is visible.
        assertEquals(View.VISIBLE, check.findViewById(R.id.license_status).getVisibility());
        waitFor(() -> failedPanel.getVisibility() == View.VISIBLE);
        // the stand-in answered and refused (an unreachable one gives RETRY)
        assertEquals("The license check failed: NOT_LICENSED",
                ((TextView) check.findViewById(R.id.licenseFailedText)).getText().toString());
        // The refusal reason is also kept in the shared preferences under lcReason.
        assertEquals("NOT_LICENSED", SettingsPrefs.getPrefs(calc).getString("lcReason", null));
        check.findViewById(R.id.freeButton).performClick();
        assertTrue(check.isFinishing());

        // a free copy: input of 100 characters at most, 10 graph points
        String text = "1".repeat(120);
        // 120 characters are typed but only 100 reach the expression field.
        calc.getKeyboardController().onText(text, text.length(), false);
        assertEquals(100, ((EditText) calc.findViewById(R.id.exprText)).length());
        GraphActivity graph = open(calc, R.id.menuGraph, GraphActivity.class);
        // The graph screen opened after choosing the free copy keeps at most 10 points.
        assertEquals(10, ((GraphView) graph.findViewById(R.id.graphView)).getMaxPointsSize());
    }

    @Test
    public void graphAndLibraryShowABannerAndOpenedScreensAreRecorded() {
        // Events logged earlier are counted, so only those added by the screens opened below are
        // compared.
        List<String> before = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getEvents();
        CalcActivity calc = Robolectric.buildActivity(CalcActivity.class).setup().visible().get();
        GraphActivity graph = open(calc, R.id.menuGraph, GraphActivity.class);
        assertEquals("Ad", banner(graph, R.id.graphLayout).getText().toString());
        LibraryActivity library = open(calc, R.id.menuConstants, LibraryActivity.class);
        assertEquals(View.VISIBLE, banner(library, R.id.libraryLayout).getVisibility());

        List<String> events = FirebaseAnalytics.getInstance(calc).getEvents();
        // One event per opened screen, in the order they were opened: calc, then graph, then
        // library.
        assertEquals(List.of("calc_view", "graph_view", "library_view"), events.subList(before.size(), events.size()));

        // without a network the ad fails and no banner shows
        shadowOf((ConnectivityManager) calc.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals(null, banner(open(calc, R.id.menuGraph, GraphActivity.class), R.id.graphLayout));
    }
}
