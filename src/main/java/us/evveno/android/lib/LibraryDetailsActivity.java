/*
 * Hosts one library item's MathEditFragment, built from the group and id intent extras and placed
 * under the details tag that BaseLibraryActivity looks up.
 */
package us.evveno.android.lib;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import us.evveno.android.common.R;

/**
 * Shows the details of a single library item.
 */
public class LibraryDetailsActivity extends BaseLibraryActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.library_details);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
		setSupportActionBar(toolbar);
		android.support.v7.app.ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setHomeAsUpIndicator(R.drawable.abc_ic_clear_material);
		}

		// Only a fresh start builds the fragment, and the intent must carry extras then; after
		// recreation the fragment manager restores what was there.
		if (savedInstanceState == null) {
			Bundle args = getIntent().getExtras();
			MathEditFragment details = MathEditFragment.newInstance(args.getInt("group"), args.getLong("id"));

			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			Bundle detailsArgs = details.getArguments();
			// Every intent extra is merged into the fragment's arguments on top of what
			// newInstance set.
			detailsArgs.putAll(args);
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.details, details, "details");
			// 0 applies no transition animation.
			ft.setTransition(0);
			ft.commit();
		} else {
			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			// If a LibraryFunctionFragment2 tagged test was restored, the restored details
			// fragment is taken out so it does not remain alongside it.
			LibraryFunctionFragment2 func = (LibraryFunctionFragment2) fm.findFragmentByTag("test");
			if (func != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fm.findFragmentByTag("details"));
				ft.commit();
			}
		}
	}
}
