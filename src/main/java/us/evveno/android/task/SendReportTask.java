package us.evveno.android.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;

import us.evveno.android.feedback.FeedbackSender;

/**
 * Sends an error report (the error's tag and stack trace, with the screenshot) from the error
 * dialog as feedback is sent, to base_url + "report", on a thread of its own.
 */
public class SendReportTask extends FeedbackSender {

	public SendReportTask(String tag, String stackTrace, String email, Bitmap screenshot,
			ProgressDialog progress, Context context) {
		super(tag, stackTrace, email, screenshot, progress, context);
	}

	@Override
	protected String getPath() {
		return "report";
	}
}
