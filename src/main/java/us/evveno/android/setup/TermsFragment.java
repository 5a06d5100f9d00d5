/*
 * Shows the terms of service page, with its body text and its title both given as HTML string
 * resources and rendered as styled text.
 */
package us.evveno.android.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import us.evveno.android.calc.base.R;

public class TermsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setup_terms, container, false);

		TextView textView = (TextView) view.findViewById(R.id.termsPaidText);
		// The HTML is parsed with Html.fromHtml so its markup shows as formatting rather than as
		// raw tags.
		String html = container.getResources().getString(
				R.string.paid_version_text);
		textView.setText(Html.fromHtml(html));

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentActivity activity = getActivity();
		activity.setTitle(Html.fromHtml(
				activity.getString(R.string.terms_of_service_title)));
	}

}
