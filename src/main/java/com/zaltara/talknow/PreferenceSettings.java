/*
 * Shows the settings screens backed by TalkNow's preferences file. Choosing a file in the import
 * preference imports it from talknow/export and shows a toast with the outcome.
 */
package com.zaltara.talknow;

import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

/**
 * The settings over TalkNow's preferences file: the settings screens, keep-screen-on and import
 * from a file under talknow/export.
 */
public class PreferenceSettings extends PreferenceActivity {

	protected static final String PREFS_IMPORT_FILE = "importFile";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before the resource is added, so that the preferences read and write this
		// file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(TalkNow.PREFS);
		addPreferencesFromResource(R.xml.preferences);

		findPreference(PREFS_IMPORT_FILE).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/talknow/export/" + newValue;
				String imported = Utils.importFromFile(PreferenceSettings.this, path);
				if (imported.equals("")) {
					Toast.makeText(PreferenceSettings.this, R.string.import_failed, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(PreferenceSettings.this, getString(R.string.import_file_path) + " " + imported,
							Toast.LENGTH_LONG).show();
				}
				// Returning false keeps the value from being stored, so choosing the same file
				// again imports it again.
				return false;
			}
		});
	}
}
