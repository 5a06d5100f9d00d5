/*
 * Builds and refreshes the error-report dialog for id 2. A caller stores the error in errorInfo
 * and createDialog builds the dialog. prepareDialog then runs before each showing, refreshing the
 * message and capturing the activity window into the shared screenshot field. Send posts the tag,
 * stack trace and screenshot through a SendReportTask on a background thread, and an activity that
 * implements ResetListener also gets a Reset button.
 */
package us.evveno.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import java.io.PrintWriter;
import java.io.StringWriter;

import us.evveno.android.common.R;
import us.evveno.android.task.SendReportTask;

public class DialogHelper {

    public interface ResetListener {
        public void onReset();
    }

    public LogMessage errorInfo;

    public Bitmap screenshot;

    /**
     * Only id 2 is handled; any other id returns null.
     */
    public Dialog createDialog(final Activity activity, int id) {
        Dialog dialog = null;
        switch (id) {
        case 2:
            // Error report dialog
            if (activity instanceof ResetListener) {
                dialog = buildErrorDialog(activity, errorInfo, (ResetListener) activity);
            } else {
                dialog = buildErrorDialog(activity, errorInfo, null);
            }
            break;

        }
        return dialog;
    }

    /**
     * Returns null for a null report. A report with a throwable gets Send and Cancel buttons,
     * while a plain message gets only OK.
     */
    public Dialog buildErrorDialog(final Context context, final LogMessage report, final ResetListener listener) {
        if (report == null)
            return null;

        AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(context);

        if (report.throwable != null) {
            // Dialog 2, built from errorInfo, is shown again for later errors, so send posts the
            // error of the moment; its stack trace and the screenshot are read only then.
            final boolean current = report == errorInfo;
            errorDialogBuilder.setTitle(R.string.report_error);
            errorDialogBuilder.setCancelable(true);

            errorDialogBuilder.setPositiveButton(R.string.send_button,
                    new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Send the crash report in the background
                    ProgressDialog progress = ProgressDialog.show(context, "", context.getResources().getText(
                            R.string.sending_report), true, true);

                    // The progress dialog is indeterminate and cancelable, and it is handed to the
                    // task along with the context.
                    LogMessage sent = current ? errorInfo : report;
                    SendReportTask task = new SendReportTask(sent.tag, stackTraceOf(sent), null, screenshot, progress, context);

                    new Thread(task).start();
                }
            });

            errorDialogBuilder.setNegativeButton(R.string.cancel_button, null);
        } else {
            errorDialogBuilder.setNegativeButton(R.string.ok_button, null);
        }

        if (listener != null) {
            errorDialogBuilder.setNeutralButton(R.string.reset_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onReset();
                }
            });
        }

        errorDialogBuilder.setMessage(report.toString());

        return errorDialogBuilder.create();
    }

    /**
     * Prints the full stack trace into a string, or returns an empty string when there is no
     * report or no throwable.
     */
    public String stackTraceOf(LogMessage report) {
        if (report == null || report.throwable == null) {
            return "";
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        report.throwable.printStackTrace(pw);

        return sw.toString();
    }

    /**
     * Runs each time dialog 2 is shown, so a reused dialog shows the latest errorInfo text and a
     * fresh screenshot. The dialog must be an AlertDialog for the cast to succeed.
     */
    public void prepareDialog(int id, Dialog dialog, Activity activity) {
        switch (id) {
        case 2:
            if (errorInfo != null) {
                String message = errorInfo.toString();
                ((AlertDialog) dialog).setMessage(message);
            }
            captureScreenshot(dialog, activity.getWindow().getDecorView());
            break;
        }
    }

    public void captureScreenshot(Dialog dialog, View rootView) {
        // A zero height means the view has not been laid out yet; nothing is drawn and the
        // previous screenshot is kept.
        if (rootView.getHeight() > 0) {
            // The bitmap is full window size at 4 bytes per pixel, so 1080×1920 takes about 8.3
            // MB.
            screenshot = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(screenshot);
            rootView.draw(c);

            if (dialog != null) {
                ImageView screenshotImageView = (ImageView) dialog.findViewById(R.id.screenshotImage);
                if (screenshotImageView != null) {
                    screenshotImageView.setImageBitmap(screenshot);
                    screenshotImageView.setAdjustViewBounds(true);
                    // The preview height is capped at a third of the window height.
                    screenshotImageView.setMaxHeight(rootView.getHeight() / 3);
                }
            }
        }
    }

    /**
     * The default implementation handles no results.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
