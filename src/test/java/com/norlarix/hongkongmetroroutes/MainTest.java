/*
 * Exercises Main from a fresh install: the dialogs and tooltip at start, station choice by
 * spinner, typing and location, swapping, sorting, searching and its counter, the line and filter
 * buttons, the options menu, the start notices, and what a pause stores for the next start. Each
 * test relies on AppTest having reset Global and deleted the database first, so counters and
 * settings begin at the app's defaults.
 */
package com.norlarix.hongkongmetroroutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class MainTest extends AppTest {

	/**
	 * Collects the texts of the visible badges whose ids are side plus A to K, such as sA to sK,
	 * joined by spaces; Admiralty's start badges give "TWL ISL SIL".
	 */
	static String badges(Main main, String side) {
		StringBuilder sb = new StringBuilder();
		for (char c = 'A'; c <= 'K'; c++) {
			TextView badge = main.findViewById(main.getResources().getIdentifier(side + c, "id", main.getPackageName()));
			if (badge.getVisibility() == View.VISIBLE)
				sb.append(badge.getText()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void start() {
		// Opened with the launcher's intent, as a tap on the app icon would do.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Main main = open(Main.class, launch).get();

		Spinner source = main.findViewById(R.id.sourceval);
		// 93 entries with the "select" prompt first, which is also the selected entry on a fresh
		// start.
		assertEquals(93, source.getCount());
		assertEquals("select", source.getItemAtPosition(0));
		assertEquals("select", source.getSelectedItem());

		// The service notice is shown first and the About dialog second.
		List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
		assertEquals(main.getString(R.string.aboutApp), shadowOf((AlertDialog) dialogs.get(1)).getTitle());
		assertEquals(main.getString(R.string.serviceMessageTitle), shadowOf((AlertDialog) dialogs.get(0)).getTitle());
		assertEquals(View.VISIBLE, main.findViewById(R.id.sourceTypett).getVisibility());
		// Global starts the tooltip at 1; a first start leaves it at 2.
		assertEquals(2, Global.tooltip);

		// the background colour follows the minute: six-minute bands up to 29, five-minute after
		int min = java.util.Calendar.getInstance().get(java.util.Calendar.MINUTE);
		// Minute 14 gives 14 / 6 = 2, band 'c'; minute 42 gives 5 + 12 / 5 = 7, band 'h'; minute
		// 59 gives 10, band 'k'.
		char band = (char) ('a' + (min < 30 ? min / 6 : 5 + (min - 30) / 5));
		int colour = main.getResources().getColor(main.getResources().getIdentifier("back" + band, "color", main.getPackageName()));
		assertEquals(colour, ((android.graphics.drawable.ColorDrawable) main.findViewById(R.id.rl).getBackground()).getColor());
	}

	@Test
	public void chooseStationsShowsTheirLineBadges() {
		Main main = startMain();
		choose(main, R.id.sourceval, "Admiralty");
		choose(main, R.id.destinationval, "Hung Hom");
		assertEquals("TWL ISL SIL", badges(main, "s"));
		assertEquals("EAL WRL", badges(main, "d"));
		// No zone is shown for these stations.
		assertEquals(View.GONE, main.findViewById(R.id.szone).getVisibility());

		// the badges of the station chosen before go
		choose(main, R.id.sourceval, "Kowloon Tong");
		assertEquals("EAL KTL", badges(main, "s"));
		// sstn follows the new choice and becomes Kowloon Tong's station number.
		assertEquals("3", Global.sstn);
	}

	@Test
	public void typeAStationMovesItsSpinner() {
		Main main = startMain();
		AutoCompleteTextView typeSearch = main.findViewById(R.id.typeSearch);
		main.typeDestination(null);
		assertEquals(View.VISIBLE, typeSearch.getVisibility());
		typeSearch.setText("Tai Wai");
		// Calls the suggestion listener as a tap on the first suggestion would, with no parent
		// view.
		typeSearch.getOnItemClickListener().onItemClick(null, null, 0, 0);
		idle();
		assertEquals("Tai Wai", ((Spinner) main.findViewById(R.id.destinationval)).getSelectedItem());
		assertEquals("select", ((Spinner) main.findViewById(R.id.sourceval)).getSelectedItem());
		assertEquals(View.GONE, typeSearch.getVisibility());
	}

	@Test
	public void nearestStationFromTheLastKnownLocation() {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		// A network fix is set as the last known location before Main is created.
		here.setLatitude(22.3195);
		here.setLongitude(114.1691);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		Main main = startMain();

		main.findViewById(R.id.sourceButton).performClick();
		assertEquals("Mong Kok", ((Spinner) main.findViewById(R.id.sourceval)).getSelectedItem());
		// Besides moving the spinner, the button shows a toast naming the station and changes its
		// badges.
		assertEquals("Nearest station set as start: Mong Kok", ShadowToast.getTextOfLatestToast());
		assertEquals("KTL TWL", badges(main, "s"));

		// a long press opens a map of the chosen station
		Intent map = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:22.319,114.169"));
		// A handler for geo: links is installed first, so the map intent resolves.
		installMaps();
		main.findViewById(R.id.sourceButton).performLongClick();
		assertEquals(map.getData(), shadowOf(main).getNextStartedActivity().getData());
	}

	@Test
	public void nearestStationWithoutAFixOrNetwork() {
		Main main = startMain();
		// With no last known location, the toast says no fix is available and the spinner stays on
		// "select".
		main.findViewById(R.id.destinationButton).performClick();
		assertEquals(main.getString(R.string.MainGeoNotAvailable), ShadowToast.getTextOfLatestToast());
		assertEquals("select", ((Spinner) main.findViewById(R.id.destinationval)).getSelectedItem());

		choose(main, R.id.destinationval, "Central");
		// With no active network, the long press shows a toast and starts nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.findViewById(R.id.destinationButton).performLongClick();
		assertEquals("Internet OFF, Map cannot be shown", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void swapExchangesTheStations() {
		Main main = startMain();
		choose(main, R.id.sourceval, "Admiralty");
		choose(main, R.id.destinationval, "Hung Hom");
		main.swapButton(null);
		idle();
		assertEquals("Hung Hom", ((Spinner) main.findViewById(R.id.sourceval)).getSelectedItem());
		assertEquals("Admiralty", ((Spinner) main.findViewById(R.id.destinationval)).getSelectedItem());
		// The station numbers swap along with the spinners.
		assertEquals("1", Global.sstn);
		assertEquals("29", Global.dstn);
	}

	@Test
	public void sortByStopsOrChanges() {
		Main main = startMain();
		assertTrue(((RadioButton) main.findViewById(R.id.byStops)).isChecked());
		// The two radio buttons keep exactly one of the sort flags at "Y".
		main.findViewById(R.id.byChanges).performClick();
		assertEquals("Y", Global.sortByChanges);
		assertEquals("N", Global.sortByStops);
		main.findViewById(R.id.byStops).performClick();
		assertEquals("Y", Global.sortByStops);
		assertEquals("N", Global.sortByChanges);
	}

	@Test
	public void searchNeedsBothStations() {
		Main main = startMain();
		choose(main, R.id.sourceval, "Admiralty");
		main.searchButton(null);
		assertEquals(main.getString(R.string.MainSelStations), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		// A refused search is not counted.
		assertEquals(0, main.searchCounter);
	}

	@Test
	public void everySearchCountsAndTheReviewIsAskedFromThe20th() {
		// A stored count of 18 is read at start, so this search makes 19 and the next one 20.
		app.getSharedPreferences("localPreferences", 0).edit().putInt("searchCounter", 18).commit();
		Main main = startMain();
		choose(main, R.id.sourceval, "Admiralty");
		choose(main, R.id.destinationval, "Tsim Sha Tsui");
		main.searchButton(null);
		// The progress bar is visible once Search is pressed.
		assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar).getVisibility());
		follow(main, RouteList.class);
		main.searchButton(null);
		// no store answers here, so the count goes on
		assertEquals(20, main.searchCounter);

		// With a store available, the counter goes back to 0 after the next search; the flag is
		// cleared in finally so later tests see no store.
		com.google.android.play.core.review.ReviewManagerFactory.setStoreAvailable(true);
		try {
			main.searchButton(null);
		} finally {
			com.google.android.play.core.review.ReviewManagerFactory.setStoreAvailable(false);
		}
		assertEquals(0, main.searchCounter);
	}

	@Test
	public void lineButtonsListTheLine() {
		Main main = startMain();
		// Finds the East Rail button by its text among Main's touchable views and clicks it.
		for (View v : main.findViewById(R.id.rl).getTouchables())
			if (v instanceof android.widget.Button && ((android.widget.Button) v).getText().toString().equals("East Rail"))
				v.performClick();
		LineDetails lines = follow(main, LineDetails.class);
		List<String> rows = rows((ListView) lines.findViewById(R.id.lineList));
		// Each East Rail branch has its own heading, Lo Wu first, and both end stations are
		// listed.
		assertEquals("East Rail Line (Hung Hom -> Lo Wu)", rows.get(0));
		assertTrue(rows.contains("East Rail Line (Hung Hom -> Lok Ma Chau)"));
		assertTrue(rows.contains("Lok Ma Chau|EAL"));
		assertTrue(rows.contains("Lo Wu|EAL"));
	}

	@Test
	public void filterButtonOpensTheLineFilter() {
		Main main = startMain();
		// The plain gear icon shows while no line is switched off.
		assertEquals(R.drawable.gear, shadowOf(((ImageButton) main.findViewById(R.id.filter)).getDrawable()).getCreatedFromResId());
		main.findViewById(R.id.filter).performClick();
		follow(main, FilterLines.class);
		// The filter button marks Main as the caller, so FilterLines opens in Main's mode.
		assertEquals("Main", Global.FilterLineCallingActivity);
	}

	@Test
	public void optionsMenu() {
		Main main = startMain();
		// Settings and terms set Global.webservice before opening Service, which reads it to pick
		// its panel.
		shadowOf(main).clickMenuItem(R.id.settings);
		assertEquals("settings", Global.webservice);
		follow(main, Service.class);

		shadowOf(main).clickMenuItem(R.id.terms);
		assertEquals("terms", Global.webservice);
		follow(main, Service.class);

		// Share sends text that holds the app's store id.
		shadowOf(main).clickMenuItem(R.id.shareApp);
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.norlarix.hongkongmetroroutes"));

		shadowOf(main).clickMenuItem(R.id.otherApps);
		assertEquals("market://search?q=pub:ExampleDeveloper", shadowOf(main).getNextStartedActivity().getDataString());

		// Contact wraps a mail intent, with the app's subject, in a chooser.
		shadowOf(main).clickMenuItem(R.id.contactDev);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Android - Hong Kong Metro Routes", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(main).clickMenuItem(R.id.aboutApp);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.appinfo), shadowOf(about).getMessage());
		// OK on About opens Service.
		press(about, AlertDialog.BUTTON_POSITIVE);
		follow(main, Service.class);
	}

	@Test
	public void aboutShowsUntilOkIsPressedOnce() throws Exception {
		Main main = startMain();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// Closing About with its negative button does not count as seen: after
		// ShadowDialog.reset() empties the list and the app restarts, one dialog is shown again.
		press(about, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(about.isShowing());
		ShadowDialog.reset();
		restartApp();
		startMain();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void serviceNoticeYesCallsTheCityApp() {
		Main main = startMain();
		AlertDialog notice = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		press(notice, AlertDialog.BUTTON_POSITIVE);
		Intent call = shadowOf(main).getNextStartedActivity();
		// Yes starts an activity with the city-call action and calledCity set to "hongkong".
		assertEquals("com.norlarix.citymetro.citycall", call.getAction());
		assertEquals("hongkong", call.getStringExtra("calledCity"));
	}

	@Test
	public void serviceNoticeOffersTheStoreWhenNoAppTakesTheCall() {
		// checkActivities(true) makes starting an intent that no activity matches throw, so Yes
		// falls back to the install dialog.
		shadowOf(app).checkActivities(true);
		Main main = startMain();
		AlertDialog notice = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		press(notice, AlertDialog.BUTTON_POSITIVE);
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.serviceMessageInstall), shadowOf(install).getMessage());
		press(install, AlertDialog.BUTTON_POSITIVE);
		assertFalse(install.isShowing());
	}

	@Test
	public void serviceNoticeIgnoreHidesIt() {
		Main main = startMain();
		AlertDialog notice = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		press(notice, AlertDialog.BUTTON_NEGATIVE);
		// Ignore sets Global.ignoreSunset to "Y", and a later line button shows no further dialog.
		assertEquals("Y", Global.ignoreSunset);
		int shown = ShadowDialog.getShownDialogs().size();
		main.cButton(null);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void pauseSavesSettingsStationsAndSearchCount() throws Exception {
		org.robolectric.android.controller.ActivityController<Main> controller = open(Main.class, null);
		Main main = controller.get();
		choose(main, R.id.sourceval, "Admiralty");
		choose(main, R.id.destinationval, "Hung Hom");
		main.searchButton(null);
		Global.toggleVibration = "OFF";
		// Pause and stop store the settings, stations and counter; restartApp then resets Global
		// but keeps the database and preferences.
		controller.pause().stop();

		restartApp();
		main = startMain();
		assertEquals("OFF", Global.toggleVibration);
		// The one search of the earlier run counts as 1.
		assertEquals(1, main.searchCounter);
		assertEquals("Admiralty", ((Spinner) main.findViewById(R.id.sourceval)).getSelectedItem());
		assertEquals("Hung Hom", ((Spinner) main.findViewById(R.id.destinationval)).getSelectedItem());
		// the next start goes on with the next tooltip
		assertEquals(3, Global.tooltip);
	}
}
