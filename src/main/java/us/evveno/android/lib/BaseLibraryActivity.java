/*
 * Shared base for the library screens: it wires the load and save menu items, runs imports, and
 * passes dialogs, activity results and menu clicks to Services.calcService and
 * Services.graphService. Loading opens a document picker with request code 123, and
 * onActivityResult takes that code back and starts a LibraryImportTask on a background thread.
 * Saving goes through a ShareActionProvider whose stream URI is served by a LibraryTextExporter
 * registered under the same key with ShareContentProvider. Subclasses override loadPreferences and
 * savePreferences, which onResume and onPause call, and call addLibraryMenu only after
 * onCreateOptionsMenu has inflated the menu.
 */
package us.evveno.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import org.json.JSONException;

import us.evveno.android.common.R;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.DeviceLicense;
import us.evveno.android.util.Services;
import us.evveno.android.util.SettingsPrefs;
import us.evveno.android.util.ShareContentProvider;
import us.evveno.android.util.ToastNotifier;

/**
 * The base default EvveNo library activity.
 */
public abstract class BaseLibraryActivity extends android.support.v7.app.AppCompatActivity {

	/**
	 * Set by addLibraryMenu; setupShareMenuItem does nothing while it is still null.
	 */
	protected ShareActionProvider shareProvider;

	/**
	 * Empty hook called from onResume after the license has been loaded from the same preferences.
	 */
	protected void loadPreferences(SharedPreferences prefs) {
	}

	/**
	 * Expects the menu inflated by onCreateOptionsMenu, which hides both items; this shows them
	 * again, so a subclass calls it after super.onCreateOptionsMenu.
	 */
	protected void addLibraryMenu(Menu menu) {
		MenuItem miLoad = menu.findItem(R.id.menuLoad);
		miLoad.setVisible(true);
		miLoad.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("text/plain");

				try {
					Intent initIntent = Intent.createChooser(intent,
							getString(R.string.import_library_menu));
					// The code 123 must match the check in onActivityResult that starts the
					// import.
					startActivityForResult(initIntent, 123);
				} catch (ActivityNotFoundException e) {
					ToastNotifier notifier = new ToastNotifier(BaseLibraryActivity.this, "Not found", 1);
					notifier.runTask();
				}
				return true;
			}
		});
		MenuItem miSave = menu.findItem(R.id.menuSave);
		miSave.setVisible(true);
		// Reuses a provider declared on the menu item if there is one; otherwise one is created
		// and attached, so setupShareMenuItem always gets a provider from here.
		shareProvider = (ShareActionProvider) android.support.v4.view.MenuItemCompat.getActionProvider(miSave);
		if (shareProvider == null) {
			shareProvider = new ShareActionProvider(this);
			android.support.v4.view.MenuItemCompat.setActionProvider(miSave, shareProvider);
		}
		// The key Library ties the share URI to the exporter registered at the end of
		// setupShareMenuItem.
		setupShareMenuItem("Library", miSave);
	}

	protected void setupShareMenuItem(String key, MenuItem item) {
		if (shareProvider != null) {
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			shareIntent.putExtra(Intent.EXTRA_TITLE, getTitle() + ".txt");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getTitle() + ".txt");
			// ShareContentProvider serves this URI through the exporter registered below, so both
			// must use the same key.
			shareIntent.putExtra(Intent.EXTRA_STREAM, ShareContentProvider.buildUri(key));
			shareProvider.setShareHistoryFileName("share_history_library.xml");
			shareProvider.setShareIntent(shareIntent);

			// The export text is built when the share item is clicked
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					try {
						// The JSON is rebuilt on each click so the shared text reflects the
						// library at that moment; on a JSONException the error is only logged and
						// any earlier EXTRA_TEXT stays in the intent.
						String content = LibraryExportTask.buildExportJson(BaseLibraryActivity.this);
						shareIntent.putExtra(Intent.EXTRA_TEXT, content);
					} catch (JSONException e) {
						Log.e("LibraryActivity", e.toString(), e);
					}
					return true;
				}
			});
			ShareContentProvider.register(key, new LibraryTextExporter(this));
		}
	}

	protected void savePreferences(SharedPreferences prefs) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for the import picker, including a cancel, returns here without reaching
		// calcService.
		if (requestCode == 123) {
			if (resultCode == Activity.RESULT_OK) {
				Uri f = data.getData();
				LibraryImportTask task = new LibraryImportTask(this, f);
				// Indeterminate, non-cancelable progress dialog handed to the task; the import
				// runs on its own thread so the UI thread stays free to draw it.
				ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.importing_text),
						true, false);
				task.setReplaceExisting(true);
				task.setDialog(dialog);
				new Thread(task).start();
			}
			return;
		}
		// Pass on the activity result to the helper for handling
		if (!Services.calcService.onActivityResult(requestCode, resultCode, data)) {
			// Only results that calcService reports as unhandled reach the framework.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// When a MathEditFragment fills the details pane and its drawer is open, Back only closes
		// the drawer; otherwise normal Back handling runs.
		android.support.v4.app.Fragment fd = getSupportFragmentManager().findFragmentById(R.id.details);
		if (fd instanceof MathEditFragment) {
			MathEditFragment dp = (MathEditFragment) fd;
			if (dp.drawerView != null) {
				if (!dp.drawerView.isClosed()) {
					dp.drawerView.closeDrawer();
					return;
				}
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Force initialization
		if (!AppEnvironment.initialized) {
			// finish only schedules the close, so the rest of this method and a subclass's
			// onCreate still run afterwards.
			AppEnvironment.launchStartActivity(this);
			finish();
		}
		AppEnvironment.initDictionary(getResources());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// calcService gets the first chance to build the dialog; a null result falls back to the
		// framework.
		Dialog dialog = Services.calcService.createDialog(this, id);
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_library, menu);
		MenuItem miLoad = menu.findItem(R.id.menuLoad);
		miLoad.setVisible(false);
		MenuItem miSave = menu.findItem(R.id.menuSave);
		miSave.setVisible(false);

		Services.graphService.onCreateMenu(menu, this);
		return super.onCreateOptionsMenu(menu);
	}

	public void onErrorClick(View v) {
		// Uses the details tag that LibraryDetailsActivity assigns; the error info is stored on
		// the shared calcService for the dialog built for id 2, which is shown only when there is
		// error info.
		MathEditFragment df = (MathEditFragment) getSupportFragmentManager().findFragmentByTag("details");
		if (df != null) {
			Services.calcService.errorInfo = df.mathView.getErrorInfo();
			if (Services.calcService.errorInfo != null)
				showDialog(2);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == android.R.id.home) {
			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			// Up pops the back stack only while a LibraryFunctionFragment2 fills the details pane
			// and an entry was popped; otherwise graphService and then the framework get the item.
			if (fm.findFragmentById(R.id.details) instanceof LibraryFunctionFragment2 && fm.popBackStackImmediate()) {
				return true;
			}
		}
		if (Services.graphService.onMenuOpened(this, item.getItemId())) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		savePreferences(SettingsPrefs.getPrefs(this));

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		Services.calcService.prepareDialog(id, dialog, this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences prefs = SettingsPrefs.getPrefs(this);
		// The license is loaded before loadPreferences, so subclasses see it already in place.
		DeviceLicense.loadLicense(prefs);

		loadPreferences(prefs);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with onDetach in onStop, so analytics is attached only between start and stop.
		Services.analyticsService.onAttach(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		Services.analyticsService.onDetach(this);
	}
}
