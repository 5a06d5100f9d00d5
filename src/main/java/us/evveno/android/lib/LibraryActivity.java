/*
 * Shows library groups as tabs in a ViewPager, with an add button that acts on the current page.
 * The intent's group and action extras decide which groups appear, which page opens first, whether
 * the add button is shown and whether the load and save items are added to the menu.
 */
package us.evveno.android.lib;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import us.evveno.android.ads.AdContainer;
import us.evveno.android.ads.AdUtils;
import us.evveno.android.common.R;
import us.evveno.android.util.AppEnvironment;

/**
 * Shows the library groups in a tabbed pager.
 */
public class LibraryActivity extends BaseLibraryActivity implements View.OnClickListener {

	private GroupPagerAdapter pagerAdapter;
	private ViewPager libraryPager;
	private TabLayout tabLayout;
	private View addButton;
	private AdContainer adContainer;
	/**
	 * True when the intent carried an action extra; such launches page one group and get no
	 * library menu.
	 */
	private boolean openedWithAction;

	@Override
	public void onClick(View v) {
		// Only the add button is handled, and nothing happens until the pager has a current
		// fragment.
		if (v == addButton) {
			LibraryListFragment fragment = pagerAdapter.getCurrentFragment();
			if (fragment != null) {
				fragment.selectItem(-1, -1L);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.library_pager);
		setTitle(R.string.library_name);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
		setSupportActionBar(toolbar);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		int initialGroup = intent.getIntExtra("group", 0);
		int[] groups;
		int page = 0;
		String action = extras.getString("action");
		// With an action only the requested group is paged; without one groups 0 and 1 are shown
		// and the group extra picks the page, e.g. group 1 opens on the second tab.
		if (action != null) {
			openedWithAction = true;
			groups = new int[]{initialGroup};
		} else {
			groups = new int[]{0, 1};
			page = initialGroup;
		}

		pagerAdapter = new GroupPagerAdapter(getSupportFragmentManager(), this);
		pagerAdapter.setGroupIds(groups);
		// All intent extras, action included, are passed on as arguments to the paged fragments.
		Bundle args = new Bundle(extras);
		pagerAdapter.setFragmentArgs(args);

		libraryPager = (ViewPager) findViewById(R.id.libraryPager);
		libraryPager.setAdapter(pagerAdapter);
		libraryPager.setCurrentItem(page);

		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		if (tabLayout != null) {
			tabLayout.setupWithViewPager(libraryPager);
		}

		addButton = findViewById(R.id.add);
		// Hidden for open, and for group 2 unless the action is save: no action with group 2 hides
		// it, save with group 2 shows it.
		if ("open".equals(action) || ("save".equals(action) == false && initialGroup == 2)) {
			addButton.setVisibility(View.GONE);
		} else {
			addButton.setOnClickListener(this);
		}

		adContainer = AdUtils.init(findViewById(R.id.libraryLayout), "local");
		// The ad container is both created and started during onCreate.
		adContainer.onCreate();
		adContainer.onStart();

		AppEnvironment.initLicense(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Runs after super has inflated the menu and hidden its items, so addLibraryMenu can find
		// them and show them.
		if (openedWithAction == false) {
			addLibraryMenu(menu);
		}

		return true;
	}
}
