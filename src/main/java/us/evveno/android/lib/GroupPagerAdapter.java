/*
 * Supplies one LibraryListFragment page per group id to a ViewPager, with groups 0, 1 and 2 by
 * default. Each page receives a copy of the shared fragment arguments plus its own "group" int.
 * The pager's current primary page is recorded so callers can reach it. Group ids 0, 1 and 2 map
 * to the constants, functions and expressions titles.
 */
package us.evveno.android.lib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import us.evveno.android.common.R;

public class GroupPagerAdapter extends FragmentPagerAdapter {
    private Context context;
    private int[] groupIds;
    private Bundle fragmentArgs;
    private LibraryListFragment currentFragment;

    public GroupPagerAdapter(android.support.v4.app.FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        this.groupIds = new int[] { 0, 1, 2 };
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        LibraryListFragment fragment = new LibraryListFragment();

        Bundle args = new Bundle();
        if (fragmentArgs != null) {
            args.putAll(fragmentArgs);
        }
        args.putInt("group", groupIds[position]);
        fragment.setArguments(args);

        return fragment;
    }

    public void setFragmentArgs(Bundle args) {
        fragmentArgs = args;
    }

    /**
     * getCount and each position lookup use this array, so replacing it changes the page count and
     * the group each position maps to.
     */
    public void setGroupIds(int[] groupIds) {
        this.groupIds = groupIds;
    }

    @Override
    public int getCount() {
        return groupIds.length;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (LibraryListFragment) object;
        currentFragment.selectCurrent();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title;
        switch (groupIds[position]) {
        case 0:
            title = context.getString(R.string.constants_title);
            break;
        case 1:
            title = context.getString(R.string.functions_title);
            break;
        case 2:
            title = context.getString(R.string.expressions_title);
            break;
        // Ids outside 0–2 fall back to the base adapter's title.
        default:
            title = super.getPageTitle(position);
        }

        return title;
    }

    public LibraryListFragment getCurrentFragment() {
        return currentFragment;
    }
}
