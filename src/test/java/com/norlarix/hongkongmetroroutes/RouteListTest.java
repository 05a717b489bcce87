/*
 * Checks the route list screen: ordering by stops or by changes, the cap from Global.limit,
 * tapping a leg into LineDetails, and the line filter. routes reads the rows of the list, and
 * counts turns each summary row into a {changes, stops} pair, one per route, so that order and
 * count can be checked without the leg text. A filter change reaches the route list only after the
 * activity goes through a full lifecycle, so that test drives the activity through its controller.
 */
package com.norlarix.hongkongmetroroutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RouteListTest extends AppTest {

	/**
	 * This is static so that NetworkTest can read the rows of its searches in the same way.
	 */
	static List<String> routes(RouteList routeList) {
		return rows((ListView) routeList.findViewById(R.id.routeList));
	}

	/** The changes and stops of each route shown, in order. */
	static List<int[]> counts(List<String> rows) {
		List<int[]> counts = new ArrayList<>();
		for (String row : rows)
			if (row.startsWith("Changes: ")) {
				// "Changes: 3|Stops: 24" becomes "3|24", then ["3","24"], then {3, 24}. The pipe
				// is escaped because split takes a regular expression.
				String[] cs = row.replace("Changes: ", "").replace("Stops: ", "").split("\\|");
				counts.add(new int[]{Integer.parseInt(cs[0]), Integer.parseInt(cs[1])});
			}
		return counts;
	}

	@Test
	public void searchListsTheRoutesSortedByStopsOrChanges() {
		List<String> rows = routes(search("Admiralty", "Tsim Sha Tsui"));
		assertEquals(Arrays.asList("Line|From|To", "Route 1", "Tsuen Wan|Admiralty|Tsim Sha Tsui",
				"Changes: 0|Stops: 1", ""), rows.subList(0, 5));

		// With the default sort, Central to Tai Wai gives 16 routes, and the second of them has 3
		// changes.
		List<int[]> byStops = counts(routes(search("Central", "Tai Wai")));
		assertEquals(16, byStops.size());
		// Stop counts must never decrease from one route to the next.
		for (int i = 1; i < byStops.size(); i++)
			assertTrue(byStops.get(i - 1)[1] <= byStops.get(i)[1]);
		assertEquals(3, byStops.get(1)[0]);

		// Both flags are switched, so the sort uses only the number of changes.
		Global.sortByChanges = "Y";
		Global.sortByStops = "N";
		List<int[]> byChanges = counts(routes(search("Central", "Tai Wai")));
		for (int i = 1; i < byChanges.size(); i++)
			assertTrue(byChanges.get(i - 1)[0] <= byChanges.get(i)[0]);
		// The sixth route in change order has 2 changes and 17 stops.
		assertEquals(2, byChanges.get(5)[0]);
		assertEquals(17, byChanges.get(5)[1]);
	}

	@Test
	public void searchKeepsToTheLimit() {
		// Only 5 routes may be listed, whatever the search finds.
		Global.limit = 5;
		assertEquals(5, counts(routes(search("Chai Wan", "Lo Wu"))).size());
	}

	@Test
	public void aLegListsItsStationsInTravelOrder() {
		RouteList routeList = search("Central", "Tai Wai");
		ListView list = routeList.findViewById(R.id.routeList);
		click(list, "Route 1");
		// The "Route 1" label row is not a leg, so tapping it starts nothing.
		assertNull(shadowOf(routeList).getNextStartedActivity());

		click(list, "Kwun Tong|Mong Kok|Kowloon Tong");
		LineDetails leg = follow(routeList, LineDetails.class);
		// The heading gives the line's direction, and the stations follow in travel order from
		// Mong Kok to Kowloon Tong, each with the line codes that serve it.
		assertEquals(Arrays.asList("Kwun Tong Line (Whampoa -> Tiu Keng Leng)", "Mong Kok|KTL|TWL",
				"Prince Edward|KTL|TWL", "Shek Kip Mei|KTL", "Kowloon Tong|EAL|KTL", ""),
				rows((ListView) leg.findViewById(R.id.lineList)));

		click(list, "West Rail|East Tsim Sha Tsui|Hung Hom");
		leg = follow(routeList, LineDetails.class);
		// The West Rail leg shows its own direction, ending at Hung Hom.
		assertEquals(Arrays.asList("West Rail Line (Tuen Mun -> Hung Hom)", "East Tsim Sha Tsui|TWL|WRL",
				"Hung Hom|EAL|WRL", ""), rows((ListView) leg.findViewById(R.id.lineList)));
	}

	@Test
	public void theInPlaceFilterHidesRoutesOnLinesSwitchedOff() {
		Main main = startMain();
		choose(main, R.id.sourceval, "Central");
		choose(main, R.id.destinationval, "Tai Wai");
		main.searchButton(null);
		ActivityController<RouteList> controller = open(RouteList.class, shadowOf(main).getNextStartedActivity());
		RouteList routeList = controller.get();
		routeList.filterLines(null);
		FilterLines filter = follow(routeList, FilterLines.class);
		ListView lines = filter.findViewById(R.id.filterList);
		List<String> shown = rows(lines);
		assertTrue(shown.contains("Kwun Tong|b1|Whampoa -> Tiu Keng Leng"));
		// The filter screen lists 8 rows for this search, including the Kwun Tong row.
		assertEquals(8, shown.size());

		// The checkbox is reached through the adapter's view at the position of the Kwun Tong row.
		CheckBox kwunTong = lines.getAdapter().getView(shown.indexOf("Kwun Tong|b1|Whampoa -> Tiu Keng Leng"), null, lines)
				.findViewById(R.id.checkBox);
		kwunTong.performClick();
		// The lifecycle round trip makes RouteList rebuild its rows under the new filter.
		controller.pause().stop().restart().start().resume();
		List<String> rows = routes(routeList);
		assertFalse(String.join("\n", rows).contains("Kwun Tong"));
		assertTrue(rows.contains("West Rail|East Tsim Sha Tsui|Hung Hom"));
		// Without Kwun Tong, 6 routes remain, and the West Rail leg is still among them.
		assertEquals(6, counts(rows).size());

		// A second click turns the line back on, and all 16 routes return.
		kwunTong.performClick();
		controller.pause().stop().restart().start().resume();
		assertEquals(16, counts(routes(routeList)).size());
	}
}
