/*
 * Collects feedback (comments, an email address, and an optional expression and screenshot) and
 * sends it in the background, moving the screen among four sections: form, sending, success and
 * error. The static screenshot has to be captured from the calling activity with captureScreenshot
 * before this activity starts, because it is read when the form is built and again when a send
 * begins. send saves the typed text to preferences, disables the fields and hands a FeedbackSender
 * to a SendTask. The task's callbacks then show success, error or the form again, and clear
 * sendTask so that another send can start. The current step survives restarts through the saved
 * instance state.
 */
package us.evveno.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import us.evveno.android.feedback.BoundedCache;
import us.evveno.android.feedback.FeedbackSender;
import us.evveno.android.common.R;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.Logger2;
import us.evveno.android.util.ScreenUtils;
import us.evveno.android.util.Services;
import us.evveno.android.util.SettingsPrefs;

public class FeedbackActivity extends AppCompatActivity {

	/**
	 * Runs the sender off the main thread. doInBackground writes succeeded, and onPostExecute
	 * reads it on the main thread after the work has finished.
	 */
	public class SendTask extends AsyncTask<Void, Void, Void> {

		private FeedbackSender sender;
		private boolean succeeded;

		public SendTask(FeedbackSender sender) {
			this.sender = sender;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Logger2.info("FeedbackActivity", "Starting send...");
			sender.run();
			// Read only after run returns, so it reflects the finished attempt.
			this.succeeded = sender.wasSuccessful();
			Logger2.info("FeedbackActivity", "Finished send = " + succeeded);
			return null;
		}

		@Override
		protected void onCancelled() {
			// A cancelled send goes back to the form and clears sendTask, so send() will accept a
			// new request.
			FeedbackActivity.this.showStep(STEP_FORM);
			FeedbackActivity.this.sendTask = null;
		}

        @Override
        protected void onPostExecute(Void aVoid) {
            onSendFinished(aVoid);
        }

        /**
         * Clearing sendTask after showing the outcome is what lets a later send() start a new
         * task.
         */
        protected void onSendFinished(Void result) {
			if (this.succeeded) {
				FeedbackActivity.this.showStep(STEP_SUCCESS);
			} else {
				FeedbackActivity.this.showStep(STEP_ERROR);
			}
			FeedbackActivity.this.sendTask = null;
		}
	}

	public static final String EXTRA_EXPRESSION = "us.evveno.android.feedback.extra.EXPRESSION";
	public static final String EXTRA_STEP = "us.evveno.android.feedback.extra.STEP";
	public static final String EXTRA_RESULT = "us.evveno.android.feedback.extra.RESULT";
	public static final String EXTRA_REASON = "us.evveno.android.feedback.extra.REASON";

	/**
	 * Step codes select the visible section in showStep and decide whether the send menu item
	 * shows. They are also the values carried by EXTRA_STEP.
	 */
	static final int STEP_FORM = 0;
	static final int STEP_SENDING = 1;
	static final int STEP_SUCCESS = 2;
	static final int STEP_ERROR = 3;

	/**
	 * Static so that it can be set by another activity before this one exists. It is null when the
	 * last capture found a view with no height.
	 */
	public static Bitmap screenshot;

	public static void captureScreenshot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// A view that has not been laid out has height 0, and Bitmap.createBitmap rejects zero
		// sizes, so no capture is taken in that case.
		if (view.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
					view.getHeight(), Bitmap.Config.ARGB_8888);
			// Drawing the decor view into a canvas backed by the bitmap copies the whole window.
			// ARGB_8888 uses 4 bytes a pixel, so a 1080x1920 window takes about 8.3 MB.
			Canvas canvas = new Canvas(bitmap);
			view.draw(canvas);
			screenshot = bitmap;
		} else
			screenshot = null;
	}

	private int step;
	/**
	 * result and reason are restored from and saved to the instance state. A non-null reason is
	 * shown in the error section.
	 */
	private int result;

	private String reason;
	private String expression;

	private View formView;
	private View statusView;
	private View successView;
	private View errorView;

	private TextView statusText;
	private TextView errorReasonText;

	private TextView commentsEdit;
	private TextView emailEdit;

	private SendTask sendTask;

	private void send() {
		// A non-null sendTask means a send is in flight, so repeated presses of the send item are
		// ignored.
		if (sendTask == null) {
			statusText.setText(R.string.feedback_waiting_text);
			showStep(STEP_SENDING);

			// pull out the parts of the form from EditText fields
			String comments = commentsEdit.getText().toString();
			String email = emailEdit.getText().toString();

			// Disable the text fields
			commentsEdit.setEnabled(false);
			emailEdit.setEnabled(false);
			// The text is stored before sending so that onCreate can refill the form after a
			// restart, or the next time feedback is opened.
			SharedPreferences.Editor editor = SettingsPrefs.getPrefs(this)
					.edit();
			editor.putString("feedbackComments", comments);
			editor.putString("feedbackEmail", email);
			editor.commit();

			// The sender takes the static screenshot as it stands at send time, which may be null.
			sendTask = new SendTask(new FeedbackSender(expression, comments,
					email, screenshot, null, this));
			BoundedCache.execute(sendTask);
		}
	}

	/**
	 * For steps 0 to 3 exactly one section is visible; any other value hides all four. Storing the
	 * step and invalidating the menu makes onPrepareOptionsMenu show the send item only on the
	 * form.
	 */
	public void showStep(int step) {
		// Show correct section
		formView.setVisibility(step == STEP_FORM ? View.VISIBLE : View.GONE);
		statusView.setVisibility(step == STEP_SENDING ? View.VISIBLE
				: View.GONE);
		successView.setVisibility(step == STEP_SUCCESS ? View.VISIBLE
				: View.GONE);
		errorView.setVisibility(step == STEP_ERROR ? View.VISIBLE : View.GONE);

		// Remember our step for later
		this.step = step;

		// Redraw any menus
		supportInvalidateOptionsMenu();
	}

	public void onCancelClick(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without an initialised app environment, control passes to the start activity and returns
		// before any layout is inflated.
		if (!AppEnvironment.initialized) {
			AppEnvironment.launchStartActivity(this);
			finish();
			return;
		}

		// Inflate the layout
		setContentView(R.layout.feedback);

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();

		actionBar.setTitle(R.string.feedback_name);
		actionBar.setDisplayHomeAsUpEnabled(true); // show the Up action

		// We might have been started directly, or might be being restored
		// mid-stream. Grab the extras to figure out out which.

		Intent intent = getIntent();
		// The intent's step is only a default; a saved state overrides it, so a rotation keeps the
		// section that was showing.
		step = intent.getIntExtra(EXTRA_STEP, STEP_FORM);
		expression = intent.getStringExtra(EXTRA_EXPRESSION);
		if (savedInstanceState != null) {
			step = savedInstanceState.getInt(EXTRA_STEP, step);
			result = savedInstanceState.getInt(EXTRA_RESULT, 0);
			reason = savedInstanceState.getString(EXTRA_REASON);
		}

		formView = findViewById(R.id.feedback_form);
		statusView = findViewById(R.id.feedback_status);
		statusText = (TextView) findViewById(R.id.feedbackStatusText);
		successView = findViewById(R.id.feedback_success);
		errorView = findViewById(R.id.feedback_error);
		errorReasonText = (TextView) findViewById(R.id.feedbackErrorReason);

		if (reason != null) {
			errorReasonText.setText(reason);
		}

		// Fill in the expression
		if (expression != null) {
			TextView expressionText = (TextView) findViewById(R.id.expressionText);
			expressionText.setText(expression);
		}

		// Fill in the screen shot
		if (screenshot != null) {
			ImageView image = (ImageView) findViewById(R.id.screenshotImage);
			image.setImageBitmap(screenshot);
			image.setAdjustViewBounds(true);
			// The preview's height is capped at a third of the capture's height, so a 1920-pixel
			// screenshot shows at most 640 pixels tall, with adjusted bounds keeping the aspect
			// ratio.
			image.setMaxHeight(screenshot.getHeight() / 3);
		}

		commentsEdit = (TextView) findViewById(R.id.commentsEdit);
		emailEdit = (TextView) findViewById(R.id.emailEdit);

		SharedPreferences settings = SettingsPrefs.getPrefs(this);
		commentsEdit.setText(settings.getString("feedbackComments", ""));
		emailEdit.setText(settings.getString("feedbackEmail", ""));

		if (step == 3) {
		}

		// Restoring into STEP_SENDING starts the send again, because sendTask is null in this new
		// instance. send then calls showStep itself.
		if (step == STEP_SENDING) {
			send();
		} else {
			showStep(step);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create the menu entries
		getMenuInflater().inflate(R.menu.options_feedback, menu);

		ScreenUtils.tintMenuIcon(this, menu.findItem(R.id.menuSend));

		return super.onCreateOptionsMenu(menu);
	}

	public void onFinishClick(View view) {
		// Send feedback was not clicked, exit now.
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Handle item selection
		int menuId = item.getItemId();
		if (menuId == android.R.id.home)
			finish();
		else if (menuId == R.id.menuSend)
			send();
		else
			result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem send = menu.findItem(R.id.menuSend);
		// The send action is offered only while the form is showing.
		if (step == STEP_FORM) {
			MenuItemCompat.setShowAsAction(send, MenuItem.SHOW_AS_ACTION_ALWAYS);
			send.setVisible(true);
		} else
			send.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(EXTRA_STEP, step);
		outState.putInt(EXTRA_RESULT, result);
		outState.putString(EXTRA_REASON, reason);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Services.analyticsService.onAttach(this);
	}

	@Override
	protected void onStop() {
		Services.analyticsService.onDetach(this);
		super.onStop();
	}

}
