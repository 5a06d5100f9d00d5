package us.evveno.android.setup;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v4.b.m;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import us.evveno.android.calc.base.R;

public class KeyboardFragment extends l {

	private ImageView imageView;

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.f.setup_keyboard, container, false);

		imageView = (ImageView) view.findViewById(R.e.image);

		return view;
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		m activity = i();
		activity.setTitle(R.h.keyboard_category);

		// Both background and image are animation resources.
		imageView.setBackgroundResource(R.d.anim_keyboard_bkg);
		imageView.setImageResource(R.d.anim_keyboard);
	}

	@Override
	public void s() {
		super.s();
		// Only the foreground drawable is started, and only if it is an AnimationDrawable.
		// Anything else stays still.
		Drawable drawable = imageView.getDrawable();
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).start();
		}
	}

}
