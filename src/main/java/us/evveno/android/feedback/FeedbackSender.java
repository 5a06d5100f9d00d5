package us.evveno.android.feedback;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;

import us.evveno.android.util.Logger2;
import us.evveno.android.util.ParamSetter;
import us.evveno.android.util.RequestParams;

/**
 * Sends the user's feedback to the app's own server: a multipart POST to base_url + "feedback"
 * with the expression, the comments, the e-mail and the device params, and the screenshot as a
 * PNG part. run() works on the calling thread; wasSuccessful() tells whether the server took it.
 * A progress dialog, when given, is closed on the main thread once the send ends.
 */
public class FeedbackSender implements Runnable {

	private String expression;
	private String comments;
	private String email;
	private Bitmap screenshot;
	private ProgressDialog progress;
	private Context context;
	private boolean successful;

	public FeedbackSender(String expression, String comments, String email, Bitmap screenshot,
			ProgressDialog progress, Context context) {
		this.expression = expression;
		this.comments = comments;
		this.email = email;
		this.screenshot = screenshot;
		this.progress = progress;
		this.context = context;
	}

	/**
	 * The path under base_url that takes what this sender sends.
	 */
	protected String getPath() {
		return "feedback";
	}

	@Override
	public void run() {
		successful = false;
		try {
			MultipartBuilder form = new MultipartBuilder().type(MultipartBuilder.FORM);
			ParamSetter params = ParamSetter.of(form);
			params.set("e", expression);
			params.set("c", comments);
			params.set("m", email);
			RequestParams.addDeviceParams(params, context);
			RequestParams.addInfoParams(params, context);
			if (screenshot != null) {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				screenshot.compress(Bitmap.CompressFormat.PNG, 100, png);
				form.addFormDataPart("s", "screenshot.png",
						RequestBody.create(MediaType.parse("image/png"), png.toByteArray()));
			}
			Response response = RequestParams.newParams().newCall(RequestParams.newHeaders()
					.url(RequestParams.urlFor(getPath()))
					.post(form.build())
					.build()).execute();
			successful = response.isSuccessful();
			response.body().close();
		} catch (Exception e) {
			Logger2.warn("FeedbackSender", String.valueOf(e.getMessage()), e);
		}
		if (progress != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					progress.dismiss();
				}
			});
		}
	}

	public boolean wasSuccessful() {
		return successful;
	}
}
