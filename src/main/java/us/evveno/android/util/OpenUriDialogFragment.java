/*
 * Asks the user whether to open the expressions carried in the launching intent's data URI, and
 * into which workspace. onCreateDialog builds the dialog and keeps its views; onActivityCreated,
 * which runs after it, fills the preview text and the workspace spinner from the URI and the
 * activity. The OK button hands the intent to the activity's handleIntent, while cancel, back or
 * the negative button clear the intent's data instead.
 */
package us.evveno.android.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;

import us.evveno.android.BaseActivity;
import us.evveno.android.calc.base.R;
import us.evveno.android.editor.EntryList;
import us.evveno.android.editor.LabeledValue;
import us.evveno.android.editor.SequenceEditor;

public class OpenUriDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	private TextView expressionView;
	private Spinner spinner;
	private Checkable checkBox;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getContext();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.share_open_title);
		builder.setNegativeButton(R.string.cancel_button, this);
		builder.setPositiveButton(R.string.ok_button, this);
		builder.setOnCancelListener(this);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.open_uri, null, false);

		expressionView = (TextView) layout.findViewById(R.id.expressionText);

		spinner = (Spinner) layout.findViewById(R.id.spinner);
		checkBox = (Checkable) layout.findViewById(android.R.id.checkbox);

		builder.setView(layout);

		return builder.create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		BaseActivity activity = (BaseActivity) getActivity();
		Intent intent = activity.getIntent();
		Uri uri = intent.getData();

		String expressionText = "";

		// Raw "e" values are shown as they are, one per line; from the fourth on only "..." is
		// added, so five values give three lines plus a "..." line.
		List<String> queryParameters = uri.getQueryParameters("e");
		if (queryParameters != null && queryParameters.size() > 0) {
			for (int i = 0; i < queryParameters.size(); i++) {
				String code = queryParameters.get(i);
				if (i > 0) {
					expressionText += "\n";
				}
				if (i == 3) {
					expressionText += "...";
					break;
				}
				expressionText += code;
			}
		} else {
			// Without "e", each "g" value is parsed by the current expression list and its label
			// shown; values that fail to parse are skipped and do not count toward the three
			// shown.
			List<String> expressions = uri.getQueryParameters("g");
			EntryList<?> expression = activity.getExpression();

			int shown = 0;
			for (int i = 0; i < expressions.size(); i++) {
				String code = expressions.get(i);
				try {
					LabeledValue item = expression.parseItem(code);

					if (shown > 0) {
						expressionText += "\n";
					}
					if (shown == 3) {
						expressionText += "...";
						break;
					}
					expressionText += item.getLabel();
					shown++;
				} catch (JSONException e) {
				}
			}
		}

		expressionView.setText(expressionText);

		SharedPreferences prefs = SettingsPrefs.getPrefs(activity);

		int maxWorkspaces = activity.readWorkspaceCount(prefs);
		// Spinner entries run from "1" to the workspace count; workspaces are numbered from 1, so
		// workspace 3 sits at position 2.
		CharSequence[] items = new CharSequence[maxWorkspaces];

		for (int i = 0; i < items.length; i++) {
			items[i] = Integer.toString(i + 1);
		}

		ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(activity, R.layout.support_simple_spinner_dropdown_item, items) {
		};

		arrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

		spinner.setAdapter(arrayAdapter);
		spinner.setSelection(activity.getWorkspace() - 1);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// remove the data URI
		Intent intent = getActivity().getIntent();
		// Clearing the data means later reads of the intent's URI get null.
		intent.setData(null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		BaseActivity activity = (BaseActivity) getActivity();
		Intent intent = activity.getIntent();

		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Spinner position 0 is workspace 1; the switch view is only told when the choice
			// differs from the current workspace.
			int selectedWorkspace = spinner.getSelectedItemPosition() + 1;
			if (selectedWorkspace != activity.getWorkspace()) {
				activity.getWorkspaceSwitchView().setSelected(selectedWorkspace);
			}

			EntryList<?> expression = activity.getExpression();
			// The checkbox state is passed through to handleIntent; afterwards the editor selects
			// the list's current entry and is notified of the change.
			activity.handleIntent(expression, intent, intent.getData(), checkBox.isChecked());
			SequenceEditor target = activity.getEditorTarget();
			target.selectEntry(expression.getCurrentIndex(), null);
			target.notifyChanged();
		} else {
			// remove the data URI
			intent.setData(null);
		}
	}
}
