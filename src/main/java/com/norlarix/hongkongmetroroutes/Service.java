/*
 * Shows either the terms panel, returning early, or the settings panel, as Global.webservice says.
 * In settings, the three check boxes and the language spinner write Global and then store every
 * user setting through DBOps.saveUserSettings, opening and closing the database on each change.
 * The theme spinner writes only the "theme" key of the "localPreferences" preferences.
 */
package com.norlarix.hongkongmetroroutes;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * The terms of use, or the settings, as Global.webservice says. Settings are stored at once and
 * take effect from Main's next creation.
 */
public class Service extends AppCompatActivity {

	DBOps db = new DBOps(this);
	SharedPreferences defaultSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service);

		if (Global.webservice.equals("terms")) {
			setTitle(R.string.ServTitleTerms);
			findViewById(R.id.terms).setVisibility(View.VISIBLE);
			return;
		}
		setTitle(R.string.ServTitleSettings);
		findViewById(R.id.settingsPanel).setVisibility(View.VISIBLE);
		defaultSettings = getSharedPreferences("localPreferences", MODE_PRIVATE);

		final CheckBox vibration = findViewById(R.id.vibration);
		final CheckBox toasts = findViewById(R.id.toasts);
		final CheckBox enhStationSearch = findViewById(R.id.enhStationSearch);
		// The boxes are set before their listener is attached, so showing the current values
		// stores nothing.
		vibration.setChecked(Global.toggleVibration.equals("ON"));
		toasts.setChecked(Global.toggleToast.equals("ON"));
		enhStationSearch.setChecked(Global.toggleEnhStationSearch.equals("E"));
		// Any box changed: the three settings are taken from the boxes and stored.
		CompoundButton.OnCheckedChangeListener store = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// All three are read from the boxes on every change, which lets one listener serve
				// all of them.
				Global.toggleVibration = vibration.isChecked() ? "ON" : "OFF";
				Global.toggleToast = toasts.isChecked() ? "ON" : "OFF";
				Global.toggleEnhStationSearch = enhStationSearch.isChecked() ? "E" : "";
				saveSettings();
			}
		};
		vibration.setOnCheckedChangeListener(store);
		toasts.setOnCheckedChangeListener(store);
		enhStationSearch.setOnCheckedChangeListener(store);

		final Spinner language = findViewById(R.id.language);
		language.setSelection(Arrays.asList(getResources().getStringArray(R.array.languages)).indexOf(Global.langset));
		language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String langset = language.getSelectedItem().toString();
				// A spinner reports its first selection after layout even when nothing was
				// touched; this comparison keeps that report from storing again.
				if (!langset.equals(Global.langset)) {
					Global.langset = langset;
					saveSettings();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		final Spinner theme = findViewById(R.id.theme);
		// The stored theme, or "default" when none was ever saved, picks the starting position.
		theme.setSelection(Arrays.asList(getResources().getStringArray(R.array.themes))
				.indexOf(defaultSettings.getString("theme", "default")));
		theme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String chosen = theme.getSelectedItem().toString();
				// Written with commit, so the new theme is on disk before the listener returns; an
				// unchanged theme is not written.
				if (!chosen.equals(defaultSettings.getString("theme", "default")))
					defaultSettings.edit().putString("theme", chosen).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Used by both the boxes and the language spinner, so each change opens the database, writes
	 * to it and closes it once.
	 */
	private void saveSettings() {
		try {
			db.openDataBase();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
		db.saveUserSettings();
		db.close();
	}
}
