package us.evveno.android;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import us.evveno.android.calc.base.R;

/**
 * A PreferenceActivity with the AppCompat action bar, through an AppCompatDelegate that every
 * content and lifecycle call is handed to. Also holds the list helpers that the settings and the
 * setup share: the entry of a list value and the languages the app offers.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {

    protected AppCompatDelegate delegate;

    /**
     * A language of the list: its locale code ("nb", "kk_KZ") and its name in that language.
     */
    public static class LanguageItem {
        private final String code;
        private final String name;

        public LanguageItem(String code) {
            this.code = code;
            Locale locale = CalcApplication.toLocale(code);
            String displayName = locale.getDisplayName(locale);
            this.name = displayName.substring(0, 1).toUpperCase(locale) + displayName.substring(1);
        }

        public String getCode() {
            return code;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The languages in the order of the array language_codes.
     */
    public static List<LanguageItem> getLanguages(Context context) {
        List<LanguageItem> languages = new ArrayList<LanguageItem>();
        for (String code : context.getResources().getStringArray(R.array.language_codes)) {
            languages.add(new LanguageItem(code));
        }
        return languages;
    }

    public static void populateLanguageEntries(ListPreference preference) {
        List<LanguageItem> languages = getLanguages(preference.getContext());
        CharSequence[] entries = new CharSequence[languages.size()];
        CharSequence[] values = new CharSequence[languages.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = languages.get(i).toString();
            values[i] = languages.get(i).getCode();
        }
        preference.setEntries(entries);
        preference.setEntryValues(values);
    }

    /**
     * @return the entry shown for the value, or null when the list has no such value
     */
    public static CharSequence getEntryForValue(ListPreference preference, String value) {
        int index = preference.findIndexOfValue(value);
        return index != -1 ? preference.getEntries()[index] : null;
    }

    /**
     * The entry for a locale name: the exact one, else the one of its language ("en" for "en_US"),
     * else the locale's own name.
     */
    public static CharSequence getEntryForValueOrDefault(ListPreference preference, String value) {
        CharSequence entry = getEntryForValue(preference, value);
        if (entry == null && value.indexOf('_') != -1) {
            entry = getEntryForValue(preference, value.substring(0, value.indexOf('_')));
        }
        return entry != null ? entry : new LanguageItem(value).toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        delegate = AppCompatDelegate.create(this, null);
        delegate.installViewFactory();
        delegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        delegate.onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        delegate.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        delegate.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        delegate.setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        delegate.addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        delegate.onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        delegate.setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        delegate.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        delegate.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        delegate.onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        delegate.invalidateOptionsMenu();
    }

    /**
     * The Up action of the action bar goes back, as the back key does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
