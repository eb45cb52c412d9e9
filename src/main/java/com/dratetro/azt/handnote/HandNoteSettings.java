/*
 * Full-screen preference screen that edits the preferences file from which HandNoteActivity reads
 * the image type and quality. After loading the preference layout, it sets the image type list to
 * the stored value, or to PNG when none is stored.
 */
package com.dratetro.azt.handnote;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

import com.fenmevo.ElbeNor.R;

public class HandNoteSettings extends PreferenceActivity {
	Intent data;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must come before addPreferencesFromResource so the preferences load from and save to
		// this file instead of the default one.
		getPreferenceManager().setSharedPreferencesName("net.flyingwind.handnote_preferences");
		addPreferencesFromResource(R.xml.azt_handnotepreference);
		data = getIntent();
		initSettings();
	}

	private void initSettings() {
		SharedPreferences settings = getSharedPreferences(
				"net.flyingwind.handnote_preferences", MODE_PRIVATE);
		String type = settings.getString("imagetype", "PNG");
		ListPreference listPreference = (ListPreference) findPreference("imagetype");
		listPreference.setValue(type);
	}
}
