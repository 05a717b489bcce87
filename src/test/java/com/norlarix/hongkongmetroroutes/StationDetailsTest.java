/*
 * Reaches StationDetails the way a user does: Main's D button leads to LineDetails, and a tap on a
 * station row leads on. The tests check the lines listed with their via names and the map intent,
 * with and without a network. They then open StationDetails directly with Global.stationMap
 * changed, to cover a station marked not live and a missing map.
 */
package com.norlarix.hongkongmetroroutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;

public class StationDetailsTest extends AppTest {

	/**
	 * This overloads the inherited open(Class, Intent) with a path that goes through the user
	 * interface.
	 */
	StationDetails open(String station) {
		Main main = startMain();
		main.dButton(null);
		LineDetails line = follow(main, LineDetails.class);
		click((ListView) line.findViewById(R.id.lineList), station);
		return follow(line, StationDetails.class);
	}

	@Test
	public void linesWithTheirViaNamesAndTheMap() {
		installMaps();
		StationDetails station = open("Central|TWL|ISL|TCL|AEL");
		// Tung Chung and Airport Express are listed as "via Hong Kong", because Central reaches
		// them through that interchange.
		assertEquals(Arrays.asList("Lines at Central", "Tsuen Wan", "Island", "Tung Chung|via Hong Kong",
				"Airport Express|via Hong Kong"), rows((ListView) station.findViewById(R.id.listStationDetails)));

		station.googMap(null);
		assertEquals("geo:22.282,114.158", shadowOf(station).getNextStartedActivity().getDataString());

		// With no active network, googMap shows a toast instead of starting the map intent.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		station.googMap(null);
		assertEquals("Internet OFF, Map cannot be shown", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStationNotYetOpenGetsAToastAndNoStationClosesTheScreen() {
		open("Admiralty|TWL|ISL|SIL");
		// The map is copied, so the change to "live" does not touch the shared map.
		HashMap<String, String> notOpen = new HashMap<>(Global.stationMap);
		notOpen.put("live", "N");
		Global.stationMap = notOpen;
		open(StationDetails.class, null);
		assertEquals(app.getString(R.string.underconsS), ShadowToast.getTextOfLatestToast());

		// With no station map, the screen finishes at once.
		Global.stationMap = null;
		assertTrue(open(StationDetails.class, null).get().isFinishing());
	}
}
