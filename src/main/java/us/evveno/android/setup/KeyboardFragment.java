/*
 * Shows the keyboard setup page, which plays an animated picture over an animated background.
 */
package us.evveno.android.setup;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import us.evveno.android.calc.base.R;

public class KeyboardFragment extends Fragment {

	private ImageView imageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setup_keyboard, container, false);

		imageView = (ImageView) view.findViewById(R.id.image);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentActivity activity = getActivity();
		activity.setTitle(R.string.keyboard_category);

		// Background and foreground are set here, once the view exists; only the foreground is
		// started, in onResume.
		imageView.setBackgroundResource(R.drawable.anim_keyboard_bkg);
		imageView.setImageResource(R.drawable.anim_keyboard);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the animation starts again when the page comes back; other
		// drawable types are left alone.
		Drawable drawable = imageView.getDrawable();
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).start();
		}
	}

}
