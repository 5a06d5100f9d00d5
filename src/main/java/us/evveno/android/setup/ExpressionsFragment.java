/*
 * Shows a setup page with three example images of how expressions are displayed, using a list
 * whose items are drawable resource ids rather than text. Tapping an image does nothing. When the
 * EXTRA_SKIP_TERMS argument is set, the Next button is relabelled OK, since this page is then the
 * last one.
 */
package us.evveno.android.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import us.evveno.android.calc.base.R;

public class ExpressionsFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	private ListAdapter adapter;

	private boolean skipTerms;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setup_expressions, container, false);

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
		activity.setTitle(R.string.expressions_title);

		// The list holds drawable resource ids, and their order is the order in which the images
		// appear.
		List<Integer> items = new ArrayList<Integer>();
		items.add(R.drawable.img_fractions1);
		items.add(R.drawable.img_fractions2);
		items.add(R.drawable.img_exponent1);
		final int layoutId = R.layout.setup_image_item;
		adapter = new ArrayAdapter<Integer>(activity, layoutId, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView imageView;
				// A recycled row is reused as is; otherwise the row layout is inflated and its
				// root cast to ImageView, so that layout's root has to be an ImageView.
				if (convertView == null) {
					imageView = (ImageView) LayoutInflater.from(activity)
							.inflate(layoutId, parent, false);
				} else {
					imageView = (ImageView) convertView;
				}
				// The stored Integer is the drawable id shown in this row.
				int id = getItem(position).intValue();
				imageView.setImageResource(id);
				return imageView;
			}
		};

		listView.setAdapter(adapter);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

}
