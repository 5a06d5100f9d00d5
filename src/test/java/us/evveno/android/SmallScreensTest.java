/*
 * Exercises the calculator's secondary screens end to end: help, feedback and error reports sent
 * to a local EvaluationServer, opening shared links, sharing images through ShareContentProvider,
 * the rate-the-app prompt and the upgrade store. The helpers rebuild each started activity from
 * the intent its sender queued, so extras pass as they would between screens, and start and
 * startIntent enter through the manifest's start activity as a launcher or a tapped link would.
 * Sends run off the main thread and post their end to it, so waits alternate sleeping with
 * draining the main looper. stopServer runs after every test, stopping the server and clearing its
 * reports so no test sees another's.
 */
package us.evveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import us.evveno.android.calc.base.R;
import us.evveno.android.math.ExprItem;
import us.evveno.android.math.MathView;
import us.evveno.android.license.LicenseCheckActivity;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.DeviceLicense;
import us.evveno.android.util.SettingsPrefs;
import us.evveno.android.util.ShareContentProvider;
import us.evveno.stub.EvaluationServer;
import us.evveno.stub.StoreActivity;

/**
 * Help, feedback, error reports, shared links, graph sharing, rate-the-app and upgrade, each
 * reached from the calculator.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmallScreensTest {

    @After
    public void stopServer() {
        // Runs also after failed tests and tests that never started the server.
        EvaluationServer.stop();
        // Clearing received keeps earlier reports out of the next test's get(0).
        EvaluationServer.received().clear();
    }

    private static void startServer() throws Exception {
        // The server listens on the port of AppEnvironment.baseUrl, where the app's sends go.
        EvaluationServer.start(new URL(AppEnvironment.baseUrl).getPort());
    }

    private static CalcActivity calc(Intent intent) {
        // A null intent gives a plain start with no link or extras.
        return Robolectric.buildActivity(CalcActivity.class, intent).setup().visible().get();
    }

    /** Builds the activity that {@code from} started last, and checks it is of the class given. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Only the latest intent started by from is taken, and it must be of the class given;
        // nextStarted is the helper that skips licence screens.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /**
     * Starts the app as its launcher does, or as a link does (the link is resolved by the manifest's
     * filters): the start activity, then the screen that it opens.
     */
    public static ActivityController<? extends Activity> start(Uri link) throws Exception {
        Intent next = startIntent(link);
        // The class comes from the intent's component, so a launcher start can give the calculator
        // or the graph, whichever the start activity chose.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible();
    }

    /** What the start activity sends the screen that it opens. */
    public static Intent startIntent(Uri link) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without a link the package's launch intent is used; with one, a browsable VIEW intent as
        // a browser sends, so the manifest's link filters decide where it goes.
        Intent intent = link == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo start = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // Both ways in must resolve to the activity that the start_activity string names.
        assertEquals(app.getString(R.string.start_activity), start.name);
        // Building the start activity runs its routing; what is returned is the intent it then
        // started, not the activity.
        return nextStarted(Robolectric.buildActivity(Class.forName(start.name).asSubclass(Activity.class), intent).setup().get());
    }

    /** The activity started last, past the licence screen that the app's own check may open meanwhile. */
    private static Intent nextStarted(Activity from) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next.getComponent() != null && next.getComponent().getClassName().equals(LicenseCheckActivity.class.getName()));
        return next;
    }

    /** Lets the main looper run until the view shows (background sends post their end to it). */
    private static void waitUntilShown(Activity activity, int id) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s, each draining the main looper so the posted end
        // of a send can change the view.
        for (int i = 0; i < 500 && activity.findViewById(id).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the view never became visible within those rounds.
        assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }

    @Test
    public void helpLoadsTheBundledPage() {
        CalcActivity calc = calc(null);
        shadowOf(calc).clickMenuItem(R.id.menuHelp);
        HelpActivity help = next(calc, HelpActivity.class);

        WebView page = help.findViewById(R.id.helpView);
        // The page is loaded from the raw resource by file URL; the same resource is then read to
        // see that it refers to help_css.
        assertEquals("file:///android_res/raw/help.html", shadowOf(page).getLastLoadedUrl());
        // The \A delimiter makes Scanner return the whole stream as one token.
        String html = new Scanner(help.getResources().openRawResource(R.raw.help), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("help_css"));
    }

    /**
     * A send that fails shows the error step; the next try starts from the kept draft, and its
     * empty e-mail is sent as it is.
     */
    @Test
    public void feedbackReachesTheServerAfterAFailedSend() throws Exception {
        CalcActivity calc = calc(null);
        // The typed line is part of what the feedback intent carries; the report's e field is
        // checked below to contain it.
        calc.getKeyboardController().onText("1+1", 3, false);
        shadowOf(calc).clickMenuItem(R.id.menuFeedback);
        // The intent is kept and reused, so both FeedbackActivity instances start from the same
        // extras.
        Intent intent = shadowOf(calc).getNextStartedActivity();

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().visible().get();
        ((TextView) feedback.findViewById(R.id.commentsEdit)).setText("Works well");
        shadowOf(feedback).clickMenuItem(R.id.menuSend);
        // With no server running yet, the send fails and the error view shows.
        waitUntilShown(feedback, R.id.feedback_error);

        startServer();
        // Built after the server starts, the new FeedbackActivity starts from the draft kept by
        // the first, so the comment is sent without being typed again.
        feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().visible().get();
        shadowOf(feedback).clickMenuItem(R.id.menuSend);
        waitUntilShown(feedback, R.id.feedback_success);

        EvaluationServer.Report report = EvaluationServer.received().get(0);
        assertEquals("feedback", report.kind);
        assertEquals("Works well", report.fields.get("c"));
        assertEquals("", report.fields.get("m"));
        assertTrue(report.fields.get("e"), report.fields.get("e").contains("1+1"));
        // The s file must decode as an image with a positive width.
        assertTrue(BitmapFactory.decodeByteArray(report.files.get("s"), 0, report.files.get("s").length).getWidth() > 0);
    }

    /** The error dialog is built once; each error's Send posts that error. */
    @Test
    public void errorReportsAreSentFromTheErrorDialogEachWithItsOwnError() throws Exception {
        startServer();
        CalcActivity calc = calc(null);
        String[] lines = {"2+·3", "x·2"};
        for (int i = 0; i < lines.length; i++) {
            // = first enters the previous line, so each faulty line is typed on a fresh line and
            // shows its own error.
            calc.getKeyboardController().onKey('\n', "=");
            calc.getKeyboardController().onText(lines[i], lines[i].length(), false);
            shadowOf(Looper.getMainLooper()).idle();
            // The error text as shown is kept to compare with the report's c field, which must
            // start with it.
            String shown = ((MathView) calc.findViewById(R.id.mathView)).getErrorInfo().toString();
            calc.findViewById(R.id.buttonError).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // Waits up to about 10 s for the report of this round; the send runs off the main
            // thread, so sleeping alone lets it arrive.
            for (int wait = 0; wait < 500 && EvaluationServer.received().size() <= i; wait++) {
                Thread.sleep(20);
            }
            EvaluationServer.Report report = EvaluationServer.received().get(i);
            assertEquals("report", report.kind);
            assertTrue(shown + " / " + report.fields.get("c"), report.fields.get("c").startsWith(shown));
        }
    }

    @Test
    public void sharedCalcLinkLandsInTheChosenWorkspace() {
        // workspace 1 has lines of its own, so the link asks first
        Robolectric.buildActivity(CalcActivity.class).setup().pause().stop();
        CalcActivity calc = calc(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/link/calc?e=2%2B2")));
        shadowOf(Looper.getMainLooper()).idle();

        // The question is a DialogFragment tagged open_uri; its dialog shows the linked line and a
        // spinner of workspaces.
        DialogFragment open = (DialogFragment) calc.getSupportFragmentManager().findFragmentByTag("open_uri");
        AlertDialog dialog = (AlertDialog) open.getDialog();
        assertEquals("2+2", ((TextView) dialog.findViewById(R.id.expressionText)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(1);
        // With spinner position 1 selected, confirming puts the line in workspace 2.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, calc.getWorkspace());
        // The linked line becomes the first line of that workspace.
        assertEquals("2+2", calc.getExpressionList().getItem(0).getLabel());
    }

    /** A first start opens the calculator; a start after leaving the app in the graph, the graph. */
    @Test
    public void theStartOpensTheScreenLastLeft() throws Exception {
        Activity calc = start(null).get();
        assertEquals(CalcActivity.class, calc.getClass());
        ((NavigationView) calc.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.menuGraph, 0);
        // The graph is built from that intent and then stopped, so the next launcher start finds
        // it as the screen last left.
        Robolectric.buildActivity(GraphActivity.class, nextStarted(calc)).setup().pause().stop();
        assertEquals(GraphActivity.class, start(null).get().getClass());
    }

    /** The link that the calculator's share builds opens the calculator with its lines. */
    @Test
    public void aSharedCalcLinkOpensTheCalculatorWithItsLines() throws Exception {
        CalcActivity calc = calc(null);
        calc.getKeyboardController().onText("2+2", 3, false);
        calc.getKeyboardController().onKey('\n', "=");
        // The second line is typed but not entered; the shared link still carries it as a second
        // line.
        calc.getKeyboardController().onText("3·4", 3, false);
        // Invite starts an activity whose link extra holds the shared link; nextStarted passes
        // over any licence screen started meanwhile.
        shadowOf(calc).clickMenuItem(R.id.menuInvite);
        Uri link = nextStarted(calc).getParcelableExtra("link");

        // The link goes through the manifest's filters and the start activity as a tapped link
        // would.
        CalcActivity opened = (CalcActivity) start(link).get();
        assertEquals("2+2", opened.getExpressionList().getItem(0).getLabel());
        assertEquals("3·4", opened.getExpressionList().getItem(1).getLabel());
    }

    /**
     * A link without lines keeps the empty line to type in. A link that reaches the calculator
     * while it is open (tapped in another app meanwhile) asks first, as one that starts it does.
     */
    @Test
    public void linksWithoutLinesAndLinksToTheOpenCalculator() throws Exception {
        // The link has no e parameter, so it brings no lines and the typed 1+1 goes into the kept
        // empty line.
        ActivityController<? extends Activity> open = start(Uri.parse("http://app.example/link/calc?nf=A&tm=R"));
        CalcActivity calc = (CalcActivity) open.get();
        calc.getKeyboardController().onText("1+1", 3, false);
        calc.getKeyboardController().onKey('\n', "=");
        shadowOf(Looper.getMainLooper()).idle();
        // Display text is markup, so the result 2 shows as <mn>2</mn>.
        assertTrue(shown(calc, 0), shown(calc, 0).contains("<mn>2</mn>"));

        open.pause().stop();
        // newIntent hands the open calculator a second link resolved through startIntent, and
        // restart then resume let it act on it; %C2%B7 is the UTF-8 encoding of ·, so the lines
        // are 3+3 and 4·4.
        open.newIntent(startIntent(Uri.parse("http://app.example/link/calc?e=3%2B3&e=4%C2%B74"))).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) calc.getSupportFragmentManager().findFragmentByTag("open_uri")).getDialog();
        // Confirming with the spinner untouched appends the link's lines after 1+1 in the open
        // workspace.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1+1", calc.getExpressionList().getItem(0).getLabel());
        int size = calc.getExpressionList().size();
        // The link's lines end the list: 3+3 last but one, and 4·4 last, shown as 16.
        assertEquals("3+3", calc.getExpressionList().getItem(size - 2).getLabel());
        assertTrue(shown(calc, size - 1), shown(calc, size - 1).contains("<mn>16</mn>"));
    }

    private static String shown(CalcActivity calc, int index) {
        // String.valueOf turns a null display text into the text null instead of throwing.
        return String.valueOf(((ExprItem) calc.getExpressionList().getItem(index)).getDisplayText());
    }

    /**
     * The calculator's lines and the graph, each shared as a PNG read back through the provider (on
     * a phone-sized screen, where the graph has room above the keyboard).
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void imagesAreReadBackThroughTheProvider() throws Exception {
        CalcActivity calc = calc(null);
        calc.getKeyboardController().onText("1+1", 3, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The provider is asked for the Formula path here and the Screen path in the graph; each
        // must decode to an image of positive size.
        assertTrue(sharedImage(calc, "Formula").getWidth() > 0);

        android.support.design.widget.NavigationView drawer = calc.findViewById(R.id.left_drawer);
        drawer.getMenu().performIdentifierAction(R.id.menuGraph, 0);
        GraphActivity graph = next(calc, GraphActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sharedImage(graph, "Screen").getHeight() > 0);
    }

    /** Save, then Save as image, then an app that takes images: the image of that moment. */
    private static Bitmap imageChosen(CalcActivity calc) throws Exception {
        // Drains posted work first so the image holds the lines typed just before.
        shadowOf(Looper.getMainLooper()).idle();
        MenuBuilder menu = (MenuBuilder) ((Toolbar) calc.findViewById(R.id.app_toolbar)).getMenu();
        // Save as image is the second item of Save's submenu; the title check fails the test if
        // that order changes.
        MenuItem image = menu.findItem(R.id.menuSave).getSubMenu().getItem(1);
        assertEquals(calc.getString(R.string.save_as_image_menu), image.getTitle().toString());
        menu.performItemAction(image, 0);
        // Opening the item and then its first entry picks the first app offered to take images,
        // the target the test registered.
        menu.performItemAction(image.getSubMenu().getItem(0), 0);
        // The started send carries the image's content URI in EXTRA_STREAM, and its last segment
        // is the provider path read back.
        Uri stream = shadowOf(calc).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        return sharedImage(calc, stream.getLastPathSegment());
    }

    @Test
    public void imageSavedShowsTheLinesOnScreenWhenChosen() throws Exception {
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "org.example.photos";
        target.activityInfo.name = "org.example.photos.Save";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "org.example.photos";
        // One activity answering image/png ACTION_SEND gives the Save as image submenu a target to
        // pick.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), target);
        CalcActivity calc = calc(null);
        calc.getKeyboardController().onText("1+1", 3, false);
        Bitmap first = imageChosen(calc);
        calc.getKeyboardController().onKey('\n', "=");
        calc.getKeyboardController().onText("2·3", 3, false);
        // The image taken after entering 1+1 and typing 2·3 must differ from the first, so each
        // pick draws the lines of its own moment.
        assertFalse(first.sameAs(imageChosen(calc)));
    }

    /**
     * Robolectric's pipe is a file that a read finds empty until the provider's writer is done, so
     * the writer runs at once here, before the read.
     */
    private static Bitmap sharedImage(Activity activity, String path) throws Exception {
        // Runnable::run makes the provider's writer task run on the calling thread inside
        // openInputStream; the finally block passes null to restore the default executor, also
        // when the read fails.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(ShareContentProvider.buildUri(path))) {
            byte[] png = in.readAllBytes();
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    /** The 10th counted use shows nothing yet, the 11th shows the prompt; Later puts it off. */
    @Test
    public void rateAppShowsAfterTheCountedUses() {
        // rateState is seeded as count9, so the first calculator start below counts as the 10th
        // and the second as the 11th.
        SettingsPrefs.getPrefs(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("rateState", "count9").commit();
        assertNull(rateStarted(calc(null)));
        CalcActivity calc = calc(null);
        Intent intent = rateStarted(calc);
        assertNotNull(intent);

        RateAppActivity rate = Robolectric.buildActivity(RateAppActivity.class, intent).setup().visible().get();
        // Back acts as Later: it finishes the prompt, and the next start shows none.
        rate.onBackPressed();
        assertTrue(rate.isFinishing());
        assertNull(rateStarted(calc(null)));
    }

    /** The rate-the-app prompt the activity started, if any (other starts are passed over). */
    private static Intent rateStarted(Activity activity) {
        // Takes started intents until the queue is empty, returning the first one for
        // RateAppActivity.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (RateAppActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void upgradeOpensTheStoreWhichAnswersUnpaid() {
        CalcActivity calc = calc(null);
        shadowOf(calc).clickMenuItem(R.id.menu_upgrade);
        Intent intent = shadowOf(calc).getNextStartedActivity();
        // The upgrade intent resolves through the package manager to StoreActivity.
        assertEquals(StoreActivity.class.getName(), calc.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // The id query parameter names the package that the store page is for.
        assertEquals("com.edu.calculator.tools.math", intent.getData().getQueryParameter("id"));

        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        // StoreActivity answers RESULT_CANCELED, and the device licence stays inactive.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(store).getResultCode());
        assertFalse(DeviceLicense.isLicenseActive());
    }
}
