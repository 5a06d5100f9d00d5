/*
 * Shows one table of the library (group 0 constants, 1 functions, 2 expressions) in a ListView fed
 * by a CursorLoader whose id is the group number. A "where" clause from the fragment arguments
 * narrows the rows. The "open" and "save" actions switch it into a picker that either hands an
 * expression back to the caller or saves into the library. Clicks flow through selectItem, which
 * in dual-pane mode drives a details fragment in the same activity and otherwise starts
 * LibraryDetailsActivity. Row binders map the status column either to an enable switch that writes
 * back through an AsyncQueryHandler, or to an edit button.
 */
package us.evveno.android.lib;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import us.evveno.android.common.R;
import us.evveno.android.util.DeviceLicense;

public class LibraryListFragment
        extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Column set for group 0; onCreateLoader picks one set per group, and only fullColumns carries
     * the expression text that open mode returns.
     */
    public static final String[] defaultColumns = {LibraryContract.ExpressionsContract._ID,
        "formula",
        "description",
        "type", "status"};
    public static final String[] typeColumns = {LibraryContract.ConstantsContract._ID,
        "formula",
        "description",
        "type", "status"};
    public static final String[] fullColumns = {LibraryContract.ExpressionsContract._ID,
        "formula",
        "description",
        "type", "status",
        "expression"};

    private int group;
    private boolean dualPane;
    private boolean offlineWarning;
    /**
     * A ListView position, so it counts header rows: with the offline warning present, position 1
     * is the first real row.
     */
    private int selectedPosition = 0;

    private ListView list;

    private SimpleCursorAdapter adapter;
    private String action;
    boolean openMode;
    boolean saveMode;

    private View headerView;
    private LibraryQueryHandler queryHandler;
    private String selection;
    private String[] selectionArgs;

    public LibraryListFragment() {
        // need empty constructor to build fragments
    }

    protected MathEditFragment getDetailsFragment() {
        return (MathEditFragment)getFragmentManager().findFragmentById(R.id.details);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (group) {
            case 0:
                loader = new CursorLoader(getActivity(), getContentUri(), defaultColumns, selection, selectionArgs, null);
                break;
            case 1:
                loader = new CursorLoader(getActivity(), getContentUri(), typeColumns, selection, selectionArgs, null);
                break;
            case 2:
                loader = new CursorLoader(getActivity(), getContentUri(), fullColumns, selection, selectionArgs, null);
                break;
        }
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Shows enabled (0) and disabled (1) entries; a caller's "where" is ANDed on, e.g.
        // "TYPE=?" gives "status in (0, 1) AND TYPE=?" with whereArgs supplying the type.
        selection = "status in (0, 1)";
        if (args != null) {
            group = args.getInt("group", 0);
            if (args.containsKey("where"))
                selection += " AND " + args.getString("where");
            selectionArgs = args.getStringArray("whereArgs");
            action = args.getString("action");
        }

        View view = inflater.inflate(R.layout.library_list_fragment, container, false);

        list = (ListView) view.findViewById(android.R.id.list);

        // Non-premium users see a warning header above constants and functions only, and it is
        // added as a non-selectable view.
        offlineWarning = !DeviceLicense.isPremium() && (group < 2);
        if (offlineWarning) {
            View footer = inflater.inflate(R.layout.offline_warn, list, false);
            list.addHeaderView(footer, null, false);
        }
        View vAdd = inflater.inflate(R.layout.library_footer, list, false);
        list.addFooterView(vAdd, null, false);

        openMode = "open".equals(action);
        saveMode = "save".equals(action);

        return view;
    }

    void selectCurrent() {
        if (dualPane && list != null) {
            long id = list.getItemIdAtPosition(selectedPosition);
            selectItem(selectedPosition, id);
        }
    }

    /**
     * pos is a list position and id the adapter row id; header and footer rows report id -1.
     */
    void selectItem(int pos, long id) {
        selectedPosition = pos;

        // In open mode the chosen row's expression goes back to the calling activity as the
        // "history" extra. A header or footer click (id -1) cancels instead. Either way the list
        // activity finishes.
        if (openMode) {
            FragmentActivity act = getActivity();
            if (id != -1) {
                Intent intent = new Intent();
                Cursor cur = (Cursor) list.getItemAtPosition(pos);
                String expr = cur.getString(cur.getColumnIndex("expression"));
                intent.putExtra("history", expr);
                act.setResult(Activity.RESULT_OK, intent);
            } else {
                act.setResult(Activity.RESULT_CANCELED);
            }
            act.finish();
            return;
        }

        if (dualPane) {
            if (pos < 0) {
                list.setItemChecked(list.getCheckedItemPosition(), false);
            } else {
                list.setItemChecked(pos, true);
            }

            MathEditFragment details = getDetailsFragment();
            // An existing details fragment is reused only if it shows the same group; otherwise a
            // new one replaces it.
            boolean reuse = details != null && details.getGroup() == group;
            if (reuse) {
                // Check what fragment is currently shown, replace if needed.
                if (details.getItemId() != id) {
                    // A LibraryFunctionFragment2 on top is popped off the back stack first, so the
                    // details fragment found again underneath is the one that gets updated.
                    if (details instanceof LibraryFunctionFragment2) {
                        getFragmentManager().popBackStackImmediate();

                        details = getDetailsFragment();
                    }
                    updateDetails(id, details);
                }
            } else {
                showDetails(id);
            }
        } else {
            // Otherwise launch a new activity to display the details.
            openDetailsActivity(id);
            // Picker screens close once the details activity takes over.
            if (action != null)
                getActivity().finish();
        }
    }

    protected void openDetailsActivity(long id) {
        Intent intent = new Intent();
        intent.setClass(getActivity(),LibraryDetailsActivity.class);
        // Copies all fragment arguments (action, where, history and so on) and then overrides
        // group and id with the values for this row.
        intent.putExtras(getArguments());
        intent.putExtra("group", group);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    protected void updateDetails(long id, MathEditFragment details) {
        // Writes the new group and id into the fragment's existing arguments and makes it reload
        // from them, instead of replacing the fragment.
        Bundle args = details.getArguments();
        args.putInt("group", group);
        args.putLong("id", id);
        details.restoreState(null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
        Log.i("LibraryListFragment", "onLoadFinished:"+group);
        if (adapter != null) {
            adapter.swapCursor(arg1);

            // The "add" header row is shown only when there are no entries. It is added again only
            // when the header count equals the warning alone, which stops it from being added
            // twice.
            if (adapter.isEmpty()) {
                if (list.getHeaderViewsCount() == (offlineWarning? 1 : 0))
                    list.addHeaderView(headerView);
            } else
                list.removeHeaderView(headerView);

            if (!dualPane)
                return;

            MathEditFragment details = getDetailsFragment();
            if (details == null || group != details.getGroup())
                return;

            // Clamps the selection after rows were removed, e.g. 5 positions and a saved choice of
            // 7 gives 4.
            if (selectedPosition >= list.getCount())
                selectedPosition = list.getCount()-1;
            long currentId = details.getItemId();
            long itemId = list.getItemIdAtPosition(selectedPosition);
            // The details fragment has no item yet: show the selected row if it is real. Otherwise
            // mark the "add" row when the list is empty, or clear the check.
            if (currentId < 0) {
                if (itemId >= 0) {
                    updateDetails(itemId, details);
                    list.setItemChecked(selectedPosition, true);
                } else {
                    if (adapter.isEmpty()) {
                        // Add new selected
                        selectedPosition = list.getHeaderViewsCount()-1;
                        list.setItemChecked(selectedPosition, true);
                    }else {
                        // Unselect
                        selectedPosition = 0;
                        list.setItemChecked(list.getCheckedItemPosition(), false);
                    }
                }
            } else if (currentId != itemId) {
                // The shown item moved, e.g. after a re-sort: find its adapter index and add the
                // header count to get its list position.
                int cnt = adapter.getCount();
                for (int i = 0; i < cnt; i++) {
                    if (adapter.getItemId(i) == currentId) {
                        selectedPosition = i + list.getHeaderViewsCount();
                        list.setItemChecked(selectedPosition, true);
                        break;
                    }
                }
            } else {
                list.setItemChecked(selectedPosition, true);
            }
        }
    }

    /**
     * Returns null for an unknown group, the same way onCreateLoader does.
     */
    protected Uri getContentUri() {
        Uri uri = null;
        switch (group) {
            case 0:
                uri = LibraryContract.ConstantsContract.getConstantsUri();
                break;
            case 1:
                uri = LibraryContract.FunctionsContract.getFunctionsUri();
                break;
            case 2:
                uri = LibraryContract.ExpressionsContract.getExpressionsUri();
                break;
        }
        return uri;
    }

    protected void showDetails(long id) {
        Log.d("LibraryListFragment", "Create details: "+group+":"+id);
        FragmentManager fm = getFragmentManager();

        MathEditFragment details = MathEditFragment.newInstance(group, id);
        Bundle args = details.getArguments();
        args.putAll(getArguments());
        args.putBoolean("dualPane", dualPane);

        FragmentTransaction ft = fm.beginTransaction();
        // Looks up a fragment tagged "test" and pops the back stack if it is present before the
        // replace is committed.
        LibraryFunctionFragment2 prev = (LibraryFunctionFragment2)fm.findFragmentByTag("test");
        if (prev != null) {
            fm.popBackStackImmediate();
        }

        // Tagged "details" and committed without a transition animation.
        ft.replace(R.id.details, details, "details");
        ft.setTransition(0);
        ft.commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (saveMode)
            activity.setTitle(R.string.save_to_library_menu);
        else if (openMode)
            activity.setTitle(R.string.load_from_library_menu);

        // Determine whether we are in single-pane or dual-pane mode by testing the visibility
        // of the details container.
        View detailsLayout = activity.findViewById(R.id.details);
        if (detailsLayout != null && detailsLayout.getVisibility() == View.VISIBLE) {
            dualPane = !(openMode || saveMode) && false;
            if (!dualPane)
                detailsLayout.setVisibility(View.GONE);
        }

        // Row layout and binder depend on mode: single-choice rows for dual pane, enable switches
        // when browsing constants or functions, and an edit button when picking an expression to
        // open.
        int layout = R.layout.library_list_item_2;
        CellBinder cellBinder = new CellBinder();
        if (dualPane) {
            layout = R.layout.library_list_item_2_single_choice;
        } else if ((group == 0 || group == 1) && action == null) {
            layout = R.layout.library_list_item_2_switch;
            cellBinder = new SwitchBinder();
        } else if (group == 2 && openMode) {
            layout = R.layout.library_list_item_2_edit;
            cellBinder = new ActionBinder();
        }

        // Created here and attached once below; onLoadFinished later removes or re-adds this same
        // view depending on whether the cursor is empty.
        headerView = getActivity().getLayoutInflater().inflate(R.layout.library_list_item_2,
                list, false);
        TextView text1 = (TextView) headerView.findViewById(android.R.id.text1);
        switch (group) {
            case 0:
                text1.setText(R.string.add_constant_text);
                break;
            case 1:
                text1.setText(R.string.add_function_text);
                break;
            case 2:
                if (saveMode)
                    text1.setText(R.string.add_expression_text);
                else
                    text1.setText(R.string.empty_text);
                break;
        }
        View text2 = headerView.findViewById(android.R.id.text2);
        if (text2 != null)
            text2.setVisibility(View.GONE);
        // The add row is clickable except when browsing expressions outside save mode, where it
        // only shows the empty text.
        list.addHeaderView(headerView, null, group != 2 || saveMode);

        String[] from = {"formula",
                "description",
                "type",
                "status"};
        // Matched by index with from: status is bound to R.id.action, which becomes the switch or
        // edit button depending on the binder.
        int[] to = {android.R.id.text1, android.R.id.text2, android.R.id.icon,
                R.id.action};
        adapter = new SimpleCursorAdapter(activity, layout, null, from, to, 0);
        adapter.setViewBinder(cellBinder);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        if (savedInstanceState != null) {
            // Restore last state for checked position.
            selectedPosition = savedInstanceState.getInt("curChoice", 0);
        } else if (offlineWarning) {
            // Skips the offline warning header so the first selectable position is the add row.
            selectedPosition = 1;
        }

        if (dualPane) {
            // In dual-pane mode, the list view highlights the selected
            // item.
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setItemChecked(selectedPosition, true);

            if (isAdded()) {
                MathEditFragment details = getDetailsFragment();
                if (details == null || details.getGroup() != group) {
                    showDetails(-1);
                }
            }
        } else {
            MathEditFragment details = getDetailsFragment();
            if (details != null) {
                // Take the details fragment out of the single-pane layout.
                FragmentManager fm = getFragmentManager();
                // Removes any details fragment left over from a dual-pane layout so it does not
                // show in the single pane.
                fm.beginTransaction().remove(details).commit();
            }
        }

        // Prepare the loader.
        getLoaderManager().initLoader(group, null, this);

        // Must exist before any switch is toggled, since SwitchBinder's listener writes through
        // it.
        queryHandler = new LibraryQueryHandler(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("curChoice", selectedPosition);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        selectItem(pos, id);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            adapter = null;
        }
    }

    /**
     * Runs the status updates off the main thread; the loader's cursor observes the provider, so
     * no work is done on completion.
     */
    private final class LibraryQueryHandler extends AsyncQueryHandler {
        private Activity activity;

        public LibraryQueryHandler(Activity activity) {
            super(activity.getContentResolver());
            this.activity = activity;
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {

        }
    }

    private class CellBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            String str = cursor.getString(columnIndex);
            if (str == null)
                str = "";

            if (view instanceof TextView) {
                if (TextUtils.isEmpty(str)) {
                    view.setVisibility(View.GONE);
                } else {
                    ((TextView) view).setText(str);
                    view.setVisibility(View.VISIBLE);
                }
            } else if (view instanceof ImageView) {
                ImageView icon = (ImageView) view;
                // Type codes "c", "f", "2d" and "3d" pick their icons; any other value, including
                // empty, shows the expressions icon.
                int id = R.drawable.menu_expressions;
                if ("c".equals(str))
                    id = R.drawable.ic_constants;
                else if ("f".equals(str))
                    id = R.drawable.ic_functions;
                else if ("2d".equals(str))
                    id = R.drawable.menu_graph2d;
                else if ("3d".equals(str))
                    id = R.drawable.menu_graph3d;
                icon.setImageResource(id);
            } else {
                return false;
            }
            return true;
        }
    }

    private class SwitchBinder extends CellBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view instanceof CompoundButton) {
                CompoundButton toggle = (CompoundButton) view;
                // The listener is cleared before setChecked so that binding a recycled row does
                // not fire an update for the row it showed before.
                toggle.setOnCheckedChangeListener(null);
                int status = cursor.getInt(columnIndex);
                // Status 0 means enabled and shows as checked; every other status shows unchecked.
                if (status == 0)
                    toggle.setChecked(true);
                else
                    toggle.setChecked(false);
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                final Uri uri = ContentUris.withAppendedId(getContentUri(), id);
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Writes 0 for enabled and 1 for disabled, the same values the loader's
                        // selection and LibraryCache's status filter use.
                        ContentValues values = new ContentValues();
                        if (isChecked)
                            values.put("status", 0);
                        else
                            values.put("status", 1);
                        queryHandler.startUpdate(0, null, uri, values, null, null);
                        if (isChecked)
                            Toast.makeText(getActivity(), R.string.summary_on, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getActivity(), R.string.summary_off, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                return super.setViewValue(view, cursor, columnIndex);
            }
            return true;
        }
    }

    private class ActionBinder extends CellBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // Only the action view is bound here, to open that row's details; its status value is
            // not shown.
            if (view.getId() == R.id.action) {
                final long id = cursor.getLong(cursor.getColumnIndex("_id"));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDetailsActivity(id);
                    }
                });
            } else {
                return super.setViewValue(view, cursor, columnIndex);
            }
            return true;
        }
    }
}
