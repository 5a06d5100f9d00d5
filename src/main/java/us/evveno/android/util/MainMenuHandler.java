/*
 * Handles the main options menu. Item selections either open the help, feedback or settings
 * screens, record a rate click, go back, or build a share invitation. The invite path fills a raw
 * HTML template with the current calculator history or graph expressions and an optional
 * screenshot URI. It then writes the result to the cache directory and launches an invitation
 * intent whose deep link encodes the same expressions as query parameters. Static helpers build
 * the CSV export menu listener and read or write whole files and raw resources, returning null or
 * partial results on I/O errors instead of throwing.
 */
package us.evveno.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import us.evveno.android.BaseActivity;
import us.evveno.android.CalcActivity;
import us.evveno.android.FeedbackActivity;
import us.evveno.android.GraphActivity;
import us.evveno.android.HelpActivity;
import us.evveno.android.RateAppActivity;
import us.evveno.android.SettingsActivity;
import us.evveno.android.calc.base.R;
import us.evveno.android.graph.BaseGraphActivityFragment;
import us.evveno.android.graph.ExpressionList;
import us.evveno.android.graph.GraphItem;
import us.evveno.android.graph.Table2DView;
import us.evveno.android.math.ExprItem;
import us.evveno.android.math.HistoryExprList;
import us.evveno.android.task.CsvExportTask;
import us.evveno.graph.DisplayOptions;

public class MainMenuHandler extends MenuHookAdapter {

    /**
     * The returned listener builds a fresh CsvExportTask over the given model and table on every
     * click, shows the CSV dialog for it, and reports the click as handled.
     */
    public static MenuItem.OnMenuItemClickListener createMenuClickListener(final Activity activity, final Table2DView table,
            final ExpressionList graphModel) {
        return new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                CsvExportTask source = new CsvExportTask(activity, graphModel, table);
                CsvExportDialog.createCsvDialog(activity, source).show();
                return true;
            }
        };
    }

    /**
     * FileWriter uses the platform default charset and replaces any existing file. An IOException
     * is swallowed and the writer is still closed, so the caller gets no sign of failure.
     */
    public static void writeFile(File file, String data) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.write(data);
        } catch (IOException ioe) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Reads the whole file into an array sized by file.length(). Returns null when the file cannot
     * be opened or read, which shareInvite uses to test whether the screenshot exists.
     */
    public static byte[] readFile(File file) {
        InputStream input = null;

        try {
            byte[] buffer = new byte[(int) file.length()];

            int read = 0;

            input = new FileInputStream(file);

            // read may return fewer bytes than asked, so the loop advances the offset until the
            // buffer is full. If the stream ends first, the unfilled tail stays zero, and a
            // zero-length file gives an empty array.
            do {
                int num = input.read(buffer, read, buffer.length - read);
                if (num == -1) {
                    break;
                }

                read += num;

            } while (read != buffer.length);

            return buffer;

        } catch (IOException ioe) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ioe) {
                }
            }
        }

        return null;
    }

    /**
     * Decodes the resource as UTF-8 in 4096-character chunks; on IOException it returns whatever
     * was read so far.
     */
    public static StringBuilder readRawResource(Activity activity, int res) {
        StringBuilder builder = new StringBuilder();

        InputStream input = activity.getResources().openRawResource(res);

        Reader r = new InputStreamReader(input, Charset.forName("UTF-8"));

        try {
            char[] buffer = new char[4096];
            int len;
            while ((len = r.read(buffer)) != -1) {
                builder.append(buffer, 0, len);
            }
        } catch (IOException ioe) {
        } finally {
            try {
                input.close();
            } catch (IOException ioe) {
            }
        }

        return builder;
    }

    protected void shareInvite(Activity activity) {
        StringBuilder html = readRawResource(activity, R.raw.share);
        int startIndex;
        int endIndex;

        startIndex = html.indexOf("%ACTION%");
        // 8 is the length of "%ACTION%", so the replace covers exactly the placeholder.
        endIndex = startIndex + 8;
        html.replace(startIndex, endIndex, activity.getString(R.string.share_action));

        // The %TEXT% span is located now but filled only after the branch below builds the text.
        // Because the %ACTION% replacement above shifts offsets, this indexOf has to come after
        // it.
        startIndex = html.indexOf("%TEXT%");
        endIndex = startIndex + 6;

        String text = null;
        StringBuilder url = new StringBuilder("http://app.example/link/");

        // For the calculator, the body text is the history joined with HTML line breaks. The deep
        // link carries the number format, the angle unit and each label URL-encoded as a repeated
        // e parameter.
        if (activity instanceof CalcActivity) {
            CalcActivity calcActivity = (CalcActivity) activity;
            HistoryExprList expressionList = calcActivity.getExpressionList();
            text = expressionList.join("<br/>");

            DisplayOptions settings = SettingsPrefs.loadSettings(calcActivity, calcActivity.getWorkspace());

            url.append("calc");
            url.append("?nf=");
            url.append(settings.getNumberFormat().getAbbreviation());
            url.append("&tm=");
            url.append(settings.getAngleUnit().getAbbreviation());

            List<ExprItem> expressions = expressionList.getItems();
            String expr;

            for (int i = 0; i < expressions.size(); i++) {
                ExprItem item = expressions.get(i);
                // Only a blank last entry is left out, so labels a, b and "" give &e=a&e=b.
                if (i == expressions.size() - 1 && TextUtils.isEmpty(item.getLabel())) {
                    break;
                }

                try {
                    expr = URLEncoder.encode(item.getLabel(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    expr = item.getLabel();
                }

                url.append("&e=");
                url.append(expr);
            }

        } else if (activity instanceof GraphActivity) {
            GraphActivity graphActivity = (GraphActivity) activity;

            ExpressionList graphing = graphActivity.getGraphModel();
            text = graphing.join("<br/>");

            BaseGraphActivityFragment.ViewMode mode = graphActivity.getMode();
            // For graphs, the first five characters of the ViewMode name form the path and
            // characters 5–6 form the mode parameter. Every ViewMode name must therefore have at
            // least seven characters, or substring throws.
            url.append(mode.name().substring(0, 5));

            url.append("?mode=");
            url.append(mode.name().substring(5, 7));

            List<GraphItem> items = graphing.getItems();
            String expr;

            for (int i = 0; i < items.size(); i++) {
                GraphItem item = items.get(i);

                if (i == items.size() - 1 && TextUtils.isEmpty(item.getLabel())) {
                    break;
                }

                try {
                    // Each graph item is sent as its URL-encoded JSON form, and an item whose
                    // conversion throws is skipped with no g parameter.
                    JSONObject json = graphing.toJsonObject(item);
                    expr = URLEncoder.encode(json.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    expr = item.getLabel();
                } catch (Exception jsone) {
                    // toJsonObject throws its JSONException unchecked
                    continue;
                }

                url.append("&g=");
                url.append(expr);
            }

        } else {
            // Unknown activity
            return;
        }

        html.replace(startIndex, endIndex, text);

        // The screenshot is embedded only when its file can be read, and its file: URI replaces
        // %IMAGE%, which is 7 characters long.
        File screenshotFile = new ScreenshotFileBuilder((android.support.v7.app.AppCompatActivity) activity).getFile();
        if (readFile(screenshotFile) != null) {
            startIndex = html.indexOf("%IMAGE%");
            endIndex = startIndex + 7;
            html.replace(startIndex, endIndex, screenshotFile.toURI().toString());
        }

        // The filled template is also saved as invite.html in the cache directory, overwriting any
        // earlier copy.
        File inviteFile = new File(activity.getCacheDir(), "invite.html");
        writeFile(inviteFile, html.toString());

        Intent inviteIntent = new com.google.android.gms.appinvite.AppInviteInvitation.IntentBuilder(activity.getString(R.string.share_title))
                .setMessage((CharSequence) activity.getString(R.string.share_message))
                .setEmailSubject(activity.getString(R.string.share_subject))
                .setEmailHtmlContent(html.toString())
                .setDeepLink(Uri.parse(url.toString()))
                .setAndroidMinimumVersionCode(131)
                .build();

        // The event is recorded before launching, so it counts even when no activity handles the
        // intent; in that case the ActivityNotFoundException is ignored.
        Services.analyticsService.trackEvent(activity, "invite", "invite_start", "click");

        try {
            activity.startActivityForResult(inviteIntent, 12457);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * After the parent builds the menu, the help item is shown in the action bar when there is
     * room (1 is SHOW_AS_ACTION_IF_ROOM).
     */
    @Override
    public void onCreateMenu(Menu menu, Activity activity) {
        super.onCreateMenu(menu, activity);

        MenuItem helpItem = menu.findItem(R.id.menuHelp);
        if (helpItem != null) {
            android.support.v4.view.MenuItemCompat.setShowAsAction(helpItem, 1);
        }
    }

    /**
     * Despite its name, featureId is compared with menu item ids. Help, feedback and settings open
     * with FLAG_ACTIVITY_CLEAR_TOP, which brings an existing instance forward and finishes the
     * activities above it. Rate, invite and home are handled in place and return true, and any
     * other id returns false.
     */
    @Override
    public boolean onMenuOpened(Activity activity, int featureId) {
        Intent intent = null;

        if (featureId == R.id.menuHelp) {
            intent = new Intent(activity, HelpActivity.class);
        } else if (featureId == R.id.menuFeedback) {
            intent = new Intent(activity, FeedbackActivity.class);
            if (activity instanceof BaseActivity) {
                intent.putExtra("us.evveno.android.feedback.extra.EXPRESSION", ((BaseActivity) activity).getExpression().getText());
            }
            // This call comes before startActivity below, so it runs while this activity is still
            // in front.
            FeedbackActivity.captureScreenshot(activity);
        } else if (featureId == R.id.menuRate) {
            RateAppActivity.recordRateClick(activity, "menu");
            return true;
        } else if (featureId == R.id.menuInvite) {
            shareInvite(activity);
            return true;
        } else if (featureId == R.id.menuSettings) {
            intent = new Intent(activity, SettingsActivity.class);
        } else if (featureId == android.R.id.home) {
            activity.onBackPressed();
            return true;
        }

        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            return true;
        }

        return false;
    }
}
