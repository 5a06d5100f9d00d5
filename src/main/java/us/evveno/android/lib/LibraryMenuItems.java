/*
 * Builds menu click listeners that launch LibraryActivity on the expressions group (group 2),
 * either to pick an entry or to save the current one. The open variants ask for a result with
 * request code 124 and may limit the list to one type. The picked expression comes back as the
 * "history" extra. The save variant instead sends the editor's entries, as JSON, in that same
 * extra.
 */
package us.evveno.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import org.json.JSONException;

import us.evveno.android.editor.EntryList;
import us.evveno.android.editor.SequenceEditor;

public class LibraryMenuItems {

    public static MenuItem.OnMenuItemClickListener createOpenListener(final Activity activity, SequenceEditor editor, final String type) {
        return new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(activity, LibraryActivity.class);

                intent.putExtra("group", 2);
                intent.putExtra("action", "open");
                if (type != null) {
                    intent.putExtra("type", type);
                    // Narrows the list with a TYPE=? clause that LibraryListFragment ANDs onto its
                    // status filter.
                    intent.putExtra("where", "TYPE=?");
                    intent.putExtra("whereArgs", new String[] {type});
                }

                // Request code 124 lets the calling activity recognise the library result in
                // onActivityResult.
                activity.startActivityForResult(intent, 124);
                return true;
            }
        };
    }

    public static MenuItem.OnMenuItemClickListener createSaveListener(final Activity activity, final EntryList<?> entries, final String type) {
        return new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(activity, LibraryActivity.class);

                intent.putExtra("group", 2);
                intent.putExtra("action", "save");
                if (type != null)
                    intent.putExtra("type", type);
                try {
                    // If serialization fails, the error is only printed and the activity still
                    // starts, with no history extra.
                    intent.putExtra("history", entries.toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                activity.startActivity(intent);
                return true;
            }
        };
    }

    public static MenuItem.OnMenuItemClickListener createFragmentOpenListener(final Fragment fragment, SequenceEditor editor, final String type) {
        return new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(fragment.getActivity(), LibraryActivity.class);

                intent.putExtra("group", 2);
                intent.putExtra("action", "open");
                if (type != null) {
                    intent.putExtra("type", type);
                    intent.putExtra("where", "TYPE=?");
                    intent.putExtra("whereArgs", new String[] {type});
                }

                // Started from the fragment so that the fragment's own onActivityResult receives
                // the 124 result.
                fragment.startActivityForResult(intent, 124);
                return true;
            }
        };
    }
}
