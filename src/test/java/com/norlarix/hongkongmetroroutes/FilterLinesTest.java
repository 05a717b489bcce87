/*
 * Checks the line filter opened from Main. A saved switch-off changes the filter icon, the routes
 * a search finds and the station badges. It is read back from the database after a restart, and
 * pressing the switch again undoes it.
 */
package com.norlarix.hongkongmetroroutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class FilterLinesTest extends AppTest {

	static final String ISLAND = "Island|d1|Kennedy Town -> Chai Wan";

	/** Opens the filter from Main, presses the Island line's switch, saves and comes back to Main. */
	void switchIslandAndSave(ActivityController<Main> controller, int presses) {
		controller.get().filterLines(null);
		FilterLines filter = follow(controller.get(), FilterLines.class);
		ListView list = filter.findViewById(R.id.filterList);
		List<String> rows = rows(list);
		// A fresh database gives thirteen line rows, led by East Rail.
		assertEquals(13, rows.size());
		assertEquals("East Rail|a1|Hung Hom -> Lo Wu", rows.get(0));
		// The switch is the ToggleButton in the row view the adapter makes for the Island row; one
		// press turns it off, and two leave it on.
		ToggleButton island = list.getAdapter().getView(rows.indexOf(ISLAND), null, list).findViewById(R.id.onoff);
		for (int i = 0; i < presses; i++)
			island.performClick();
		filter.save(null);
		assertTrue(filter.isFinishing());
		// Brings Main back to the front as the system does after FilterLines finishes, so Main's
		// restart and resume run.
		controller.pause().stop().restart().start().resume();
		idle();
	}

	static int filterIcon(Main main) {
		return shadowOf(((ImageButton) main.findViewById(R.id.filter)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void linesSwitchedOffInMainStayOffUntilSwitchedOn() throws Exception {
		ActivityController<Main> controller = open(Main.class, null);
		switchIslandAndSave(controller, 1);
		assertEquals(app.getString(R.string.filterToast1) + "Press Save to keep your choice.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.geared, filterIcon(controller.get()));

		List<String> rows = RouteListTest.routes(search("Central", "Admiralty"));
		assertEquals("Tsuen Wan|Central|Admiralty", rows.get(2));
		assertFalse(String.join("\n", rows).contains("Island"));
		// The new Main keeps Admiralty as its destination from the search, and its badges lose
		// ISL, against "TWL ISL SIL" with every line on.
		assertEquals("TWL SIL", MainTest.badges(startMain(), "d"));

		// a new start of the app reads the choice back from the database
		restartApp();
		controller = open(Main.class, null);
		assertEquals(R.drawable.geared, filterIcon(controller.get()));
		switchIslandAndSave(controller, 1);
		assertEquals(R.drawable.gear, filterIcon(controller.get()));
		assertTrue(RouteListTest.routes(search("Central", "Admiralty")).contains("Island|Central|Admiralty"));

		// switched off and on again in one visit, the line stays on
		switchIslandAndSave(controller, 2);
		assertEquals(R.drawable.gear, filterIcon(controller.get()));
	}
}
