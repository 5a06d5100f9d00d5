package us.evveno.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import us.evveno.android.calc.base.R;
import us.evveno.android.math.ExprItem;
import us.evveno.android.util.AppEnvironment;
import us.evveno.stub.EvaluationServer;

/**
 * Starts the app under Robolectric as its launcher does: the app's own server stand-in on the
 * base_url port, then the activity that the string start_activity names and the screen that it
 * starts. Saves what this shows to calculator.png in the temporary folder and prints its visible
 * text. With -Dtype=... the calculator first gets those lines, one a ';', as its keyboard sends
 * them, and its navigation drawer is closed.
 * README: mvn -q test -Dtest=StartApp (and -Pfrac for the frac build)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        EvaluationServer.start(new URL(AppEnvironment.baseUrl).getPort());
        try {
            Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(
                    org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.start_activity));
            // it opens the screen last used, the calculator on a first start
            Intent next = Shadows.shadowOf(Robolectric.buildActivity(start).setup().get()).getNextStartedActivity();
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                    next.getComponent().getClassName()), next).setup().visible().get();
            String type = System.getProperty("type");
            if (type != null && activity instanceof CalcActivity) {
                CalcActivity calc = (CalcActivity) activity;
                for (String line : type.split(";")) {
                    calc.getKeyboardController().onText(line, line.length(), false);
                    calc.getKeyboardController().onKey('\n', "=");
                }
                ((android.support.v4.widget.DrawerLayout) calc.findViewById(R.id.drawer_layout))
                        .closeDrawer(android.view.Gravity.START, false);
            }

            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(System.getProperty("java.io.tmpdir"), "calculator.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file);
            printText(root);
            if (activity instanceof CalcActivity) {
                for (Object o : ((CalcActivity) activity).getExpressionList().getItems()) {
                    ExprItem item = (ExprItem) o;
                    String shown = item.getDisplayText() == null ? "" : item.getDisplayText().replaceAll("<[^>]*>", "");
                    System.out.println("line: " + item.getLabel() + "  shows: " + shown);
                }
            }
        } finally {
            EvaluationServer.stop();
        }
    }

    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
