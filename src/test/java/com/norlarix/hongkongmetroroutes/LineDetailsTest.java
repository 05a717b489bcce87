/*
 * Drives LineDetails in its three uses: the stations of a line opened from Main, the filter box
 * narrowing that list, and the picker Main opens when its destination spinner is touched with the
 * enhanced search on.
 */
package com.norlarix.hongkongmetroroutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

public class LineDetailsTest extends AppTest {

	@Test
	public void aLineListsItsStationsAndOpensAStation() {
		Main main = startMain();
		main.cButton(null);
		LineDetails line = follow(main, LineDetails.class);
		assertEquals("Tsuen Wan Line", line.getTitle().toString());
		ListView list = line.findViewById(R.id.lineList);
		List<String> rows = rows(list);
		assertEquals(18, rows.size());
		assertEquals("Tsuen Wan Line (Central -> Tsuen Wan)", rows.get(0));
		// A station row joins its name with its line badges; the first row is the heading.
		assertEquals("Central|TWL|ISL|TCL|AEL", rows.get(1));
		assertEquals("Admiralty|TWL|ISL|SIL", rows.get(2));
		assertEquals("Tsuen Wan|TWL", rows.get(16));

		// A tap on the heading must start nothing; a station row then opens StationDetails with
		// that station's lines.
		click(list, rows.get(0));
		assertEquals(null, shadowOf(line).getNextStartedActivity());
		click(list, "Mong Kok|KTL|TWL");
		StationDetails station = follow(line, StationDetails.class);
		assertEquals("Station: Mong Kok", station.getTitle().toString());
		assertEquals(Arrays.asList("Lines at Mong Kok", "Kwun Tong", "Tsuen Wan"),
				rows((ListView) station.findViewById(R.id.listStationDetails)));
	}

	/** Types into the filter box and waits for the list to narrow to at most the given rows. */
	static List<String> filter(LineDetails line, String query, int most) throws Exception {
		ListView list = line.findViewById(R.id.lineList);
		((EditText) line.findViewById(R.id.lineFilter)).setText(query);
		// the filter runs on its own thread, then publishes on the main one
		for (int i = 0; i < 200 && list.getAdapter().getCount() > most; i++) {
			Thread.sleep(10);
			idle();
		}
		return rows(list);
	}

	@Test
	public void theFilterBoxNarrowsTheList() throws Exception {
		Main main = startMain();
		main.bButton(null);
		LineDetails line = follow(main, LineDetails.class);
		ListView list = line.findViewById(R.id.lineList);
		// "kow" leaves two rows, so the loop stops as soon as the filter has published.
		assertEquals(Arrays.asList("Kowloon Tong|EAL|KTL", "Kowloon Bay|KTL"), filter(line, "kow", 2));
		// a capital letter matches as well
		assertEquals(Arrays.asList("Kowloon Bay|KTL"), filter(line, "Kowloon B", 1));

		click(list, "Kowloon Bay|KTL");
		follow(line, StationDetails.class);
		// The stn of the tapped row shows that the filtered row, not the row at that position in
		// the full list, reached StationDetails.
		assertEquals("Kowloon Bay", Global.station);
		assertEquals("24", Global.stationMap.get("stn"));
	}

	@Test
	public void thePickerSetsTheSpinner() {
		// Set before Main is created, so Main starts with the enhanced search on.
		Global.toggleEnhStationSearch = "E";
		ActivityController<Main> controller = open(Main.class, null);
		Main main = controller.get();
		long now = SystemClock.uptimeMillis();
		// A bare ACTION_DOWN on the spinner is enough to open the picker.
		main.findViewById(R.id.destinationval).dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		LineDetails picker = follow(main, LineDetails.class);
		ListView list = picker.findViewById(R.id.lineList);
		List<String> rows = rows(list);
		assertEquals(93, rows.size());
		assertEquals("Admiralty|TWL|ISL|SIL", rows.get(0));
		// Rows are in name order, so "Tai Po Market" comes before "Tai Wai".
		assertTrue(rows.indexOf("Tai Wai|EAL|MOL") > rows.indexOf("Tai Po Market|EAL"));

		click(list, "Tai Wai|EAL|MOL");
		assertTrue(picker.isFinishing());
		// Main's return to the front lets it select the name the picker wrote to Global.dname.
		controller.pause().stop().restart().start().resume();
		idle();
		assertEquals("Tai Wai", ((android.widget.Spinner) main.findViewById(R.id.destinationval)).getSelectedItem());
		assertEquals("EAL MOL", MainTest.badges(main, "d"));
	}
}
