/*
 * Lists the available languages during setup, checks the one currently in use, and switches the
 * app locale when another is picked. The list comes from BasePreferenceActivity.getLanguages and
 * is kept in languages, so that indexOfLanguage and onItemClick can look entries up by position.
 * After a choice is stored under the "locale" preference, the setup activity is relaunched at step
 * 1, so the following pages are built with the new locale in place.
 */
package us.evveno.android.setup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import us.evveno.android.BasePreferenceActivity;
import us.evveno.android.BasePreferenceActivity.LanguageItem;
import us.evveno.android.CalcApplication;
import us.evveno.android.calc.base.R;
import us.evveno.android.util.SettingsPrefs;

public class LanguageFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	private ListAdapter adapter;

	private List<LanguageItem> languages;

	// An exact match wins; otherwise the last entry matching the language part is used
	private int indexOfLanguage(String locale) {
		int index = -1;
		if (locale == null || locale.length() == 0) {
			return index;
		}

		// For "en_US" the language part is "en". A locale without an underscore leaves it null, so
		// only an exact code match can succeed, as with "en" matching an "en" entry.
		int idx = locale.indexOf('_');
		String language = idx != -1 ? locale.substring(0, idx) : null;

		for (int i = 0; i < languages.size(); ++i) {
			LanguageItem item = languages.get(i);
			String code = item.getCode();
			if (locale.equals(code)) {
				index = i;
				break;
			}

			if (language != null && language.equals(code)) {
				index = i;
			}
		}

		return index;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setup_language, container, false);

		listView = (ListView) view.findViewById(R.id.list);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentActivity activity = getActivity();
		activity.setTitle(R.string.language_preference);

		languages = BasePreferenceActivity.getLanguages(activity);
		final int layoutId = R.layout.select_dialog_singlechoice_material;
		adapter = new ArrayAdapter<LanguageItem>(activity, layoutId, languages);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		SharedPreferences prefs = SettingsPrefs.getPrefs(activity);
		String locale = SettingsPrefs.getLocale(prefs);
		// An empty stored locale means the system locale is in use, so that name is looked up
		// instead.
		if (TextUtils.isEmpty(locale)) {
			locale = CalcApplication.systemLocaleName;
		}
		int index = indexOfLanguage(locale);
		if (index != -1) {
			listView.setItemChecked(index, true);
			listView.setSelection(index);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final LanguageItem item = languages.get(position);
		final String value = item.getCode();

		final FragmentActivity activity = getActivity();
		final Resources res = activity.getResources();

		boolean clearLocale = true;
		// An empty code, or a code equal to the system locale name, clears the user locale so the
		// system one applies. A code that the system locale name starts with also clears it when
		// indexOfLanguage finds no entry for the system locale.
		if (!TextUtils.isEmpty(value)) {
			clearLocale = value.equals(CalcApplication.systemLocaleName);
			if (!clearLocale && CalcApplication.systemLocaleName.startsWith(value)) {
				int index = indexOfLanguage(CalcApplication.systemLocaleName);
				if (index == -1) {
					clearLocale = true;
				}
			}
		}
		if (clearLocale) {
			CalcApplication.userLocale = "";
			CalcApplication.updateConfigurationLocale(res, res.getConfiguration(),
					CalcApplication.systemLocale);
		} else {
			CalcApplication.userLocale = value;
			CalcApplication.setLocale(res, value);
		}

		SharedPreferences prefs = SettingsPrefs.getPrefs(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("locale", CalcApplication.userLocale);
		// commit writes synchronously, so the value is stored before the activity is relaunched.
		editor.commit();

		Intent intent = new Intent(activity, SetupActivity.class);
		// The original extras, such as EXTRA_SKIP_TERMS, are copied so the relaunched setup keeps
		// them; CLEAR_TOP lets the existing setup activity be replaced rather than stacked.
		Bundle bundle = activity.getIntent().getExtras();
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		intent.putExtra(SetupActivity.EXTRA_STEP, 1);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		activity.startActivity(intent);
	}

}
