/*
 * Checks the Service screen in its two modes. As terms, it shows the text and hides the settings
 * panel. As settings, it toggles vibration, toasts and the enhanced station search, and picks the
 * language and the theme. The changes must survive restartApp: the next Main reads them into
 * Global, shows Chinese station names, runs in night mode and does not vibrate. Reopening settings
 * must show the stored values.
 */
package com.norlarix.hongkongmetroroutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;


public class ServiceTest extends AppTest {

	@Test
	public void termsShowsTheTermsOfUse() {
		Main main = startMain();
		shadowOf(main).clickMenuItem(R.id.terms);
		Service terms = follow(main, Service.class);
		// The title is the terms string, which distinguishes this mode from settings.
		assertEquals(app.getString(R.string.ServTitleTerms), terms.getTitle().toString());
		TextView text = terms.findViewById(R.id.terms);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals(app.getString(R.string.terms), text.getText().toString());
		// In the terms mode the settings panel is removed from the layout entirely.
		assertEquals(View.GONE, terms.findViewById(R.id.settingsPanel).getVisibility());
	}

	@Test
	public void changedSettingsAreStoredAndUsedByTheNextMain() throws Exception {
		Main main = startMain();
		shadowOf(main).clickMenuItem(R.id.settings);
		Service settings = follow(main, Service.class);
		// Vibration starts switched on, so the click turns it off.
		assertTrue(((CheckBox) settings.findViewById(R.id.vibration)).isChecked());
		((CheckBox) settings.findViewById(R.id.vibration)).performClick();
		((CheckBox) settings.findViewById(R.id.toasts)).performClick();
		((CheckBox) settings.findViewById(R.id.enhStationSearch)).performClick();
		((Spinner) settings.findViewById(R.id.language)).setSelection(1);
		((Spinner) settings.findViewById(R.id.theme)).setSelection(1);
		// Spinner selections are reported through posted callbacks, so these run before the app
		// restarts.
		idle();

		restartApp();
		main = startMain();
		assertEquals("OFF", Global.toggleVibration);
		assertEquals("OFF", Global.toggleToast);
		// The toggled enhanced station search is stored as "E".
		assertEquals("E", Global.toggleEnhStationSearch);
		assertEquals("中文", Global.langset);
		// Theme position 1 gives night mode, which the spinner later shows as "dark".
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

		// the stations come in Chinese, and the search button no longer vibrates
		Spinner source = main.findViewById(R.id.sourceval);
		assertEquals("上水", source.getItemAtPosition(1));
		main.searchButton(null);
		// With vibration off, the search button does not start the vibrator.
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		// the settings screen shows the stored values
		shadowOf(main).clickMenuItem(R.id.settings);
		settings = follow(main, Service.class);
		assertFalse(((CheckBox) settings.findViewById(R.id.vibration)).isChecked());
		assertEquals("中文", ((Spinner) settings.findViewById(R.id.language)).getSelectedItem());
		assertEquals("dark", ((Spinner) settings.findViewById(R.id.theme)).getSelectedItem());
	}
}
