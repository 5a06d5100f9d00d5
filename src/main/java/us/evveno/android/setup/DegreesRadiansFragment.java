/*
 * Lets the user choose between degrees and radians for trigonometric functions during setup,
 * storing the choice under the "trigMode" preference. The view is inflated in onCreateView, and
 * the two-row list is built in onActivityCreated, where the stored mode is also shown as the
 * checked row. Clicking a row writes the new mode at once, so no separate save step is needed.
 */
package us.evveno.android.setup;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import us.evveno.android.calc.base.R;
import us.evveno.android.util.SettingsPrefs;

public class DegreesRadiansFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	private ListAdapter adapter;

	private List<String> items;
	/**
	 * Set from the EXTRA_SKIP_TERMS argument; when true the Next button reads OK instead.
	 */
	private boolean skipTerms;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setup_degrees, container, false);

		listView = (ListView) view.findViewById(R.id.list);

		Bundle bundle = getArguments();
		if (bundle != null) {
			skipTerms = bundle.getBoolean(SetupActivity.EXTRA_SKIP_TERMS);
		}
		if (skipTerms) {
			Button nextButton = (Button) view.findViewById(R.id.next_button);
			nextButton.setText(R.string.ok_button);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final FragmentActivity activity = getActivity();
		activity.setTitle(R.string.degrees_radians_preference);

		items = new ArrayList<String>();
		items.add(getString(R.string.degrees_radians_degrees_option));
		items.add(getString(R.string.degrees_radians_radians_option));
		final int layoutId = R.layout.setup_degrees_item;
		// Each row reuses ArrayAdapter's own view and adds a picture under the label: row 0 gets
		// the degrees image and any other row the radians image.
		adapter = new ArrayAdapter<String>(activity, layoutId,
				android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view
						.findViewById(android.R.id.text1);
				Resources resources = DegreesRadiansFragment.this.getResources();
				DisplayMetrics metrics = resources.getDisplayMetrics();
				Drawable drawable;
				if (position == 0) {
					drawable = android.support.v4.content.res.ResourcesCompat.getDrawable(resources, R.drawable.img_degrees,
							null);
				} else {
					drawable = android.support.v4.content.res.ResourcesCompat.getDrawable(resources, R.drawable.img_radians,
							null);
				}
				textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
						drawable);
				// 8dp converted to pixels for the current screen; at a density of 2.0 this gives
				// 16 pixels of gap between label and image.
				textView.setCompoundDrawablePadding((int) TypedValue
						.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f,
								metrics));
				textView.setGravity(Gravity.TOP);
				return view;
			}
		};

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		int index = -1;

		SharedPreferences prefs = SettingsPrefs.getPrefs(activity);
		// A missing value counts as radians, and any stored value other than "radians" checks the
		// degrees row, so row 1 is checked when nothing has been stored yet.
		boolean useRadians = "radians".equals(prefs.getString("trigMode",
				"radians"));
		index = useRadians ? 1 : 0;
		if (index != -1) {
			listView.setItemChecked(index, true);
			listView.setSelection(index);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FragmentActivity activity = getActivity();
		// Position 0 maps to "degrees" and every other position to "radians", matching the row
		// order built in onActivityCreated; apply writes asynchronously.
		String value = position == 0 ? "degrees" : "radians";
		SharedPreferences prefs = SettingsPrefs.getPrefs(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("trigMode", value);
		editor.apply();
	}

}
