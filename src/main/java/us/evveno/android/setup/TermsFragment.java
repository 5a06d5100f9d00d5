package us.evveno.android.setup;

import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v4.b.m;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import us.evveno.android.calc.base.R;

public class TermsFragment extends l {

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.f.setup_terms, container, false);

		TextView textView = (TextView) view.findViewById(R.e.termsPaidText);
		// The text resource holds HTML markup. `container` must be non-null here because its
		// resources are read.
		String html = container.getResources().getString(
				R.h.paid_version_text);
		textView.setText(Html.fromHtml(html));

		return view;
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		m activity = i();
		// The title string is HTML as well and is rendered the same way.
		activity.setTitle(Html.fromHtml(
				activity.getString(R.h.terms_of_service_title)));
	}

}
