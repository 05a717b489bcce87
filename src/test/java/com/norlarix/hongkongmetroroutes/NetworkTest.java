/*
 * Checks route searches over the whole network, from choosing two stations to the rows the route
 * list shows. Each leg is a row "line|from|to", and each route ends with a "Changes: c|Stops: s"
 * row and then an empty row. firstRoute cuts out the first route so that each test compares
 * exactly its legs and counts. The tests cover branch junctions, long trips with several changes,
 * the Central and Hong Kong interchange, and Chinese station names.
 */
package com.norlarix.hongkongmetroroutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Searches over the shipped network, end to end from Main's spinners to RouteList's rows. */
public class NetworkTest extends AppTest {

	/**
	 * Rows 0 and 1 are the column heading and the "Route 1" label, so the sublist runs from 2 up
	 * to the first empty row. For Admiralty to Tsim Sha Tsui, the rows [heading, Route 1, leg,
	 * counts, ""] become [leg, counts]. If no empty row exists, indexOf gives -1 and subList
	 * throws.
	 */
	List<String> firstRoute(String from, String to) {
		List<String> rows = RouteListTest.routes(search(from, to));
		return rows.subList(2, rows.indexOf(""));
	}

	@Test
	public void everyStationIsListedOnce() {
		startMain();
		// A set of 93 and a list of 93 together prove that no station appears twice.
		assertEquals(93, new HashSet<>(Global.stations).size());
		assertEquals(93, Global.stations.size());
		assertTrue(Global.stations.containsAll(Arrays.asList("Hong Kong", "Central", "LOHAS Park", "South Horizons")));
	}

	@Test
	public void branchesAndInterchanges() {
		// Lo Wu and Lok Ma Chau are on branches that meet at Sheung Shui, so one line still needs
		// one change.
		assertEquals(Arrays.asList("East Rail|Lo Wu|Sheung Shui", "East Rail|Sheung Shui|Lok Ma Chau", "Changes: 1|Stops: 2"),
				firstRoute("Lo Wu", "Lok Ma Chau"));
		// one route only: heading, number, two legs, counts, gap
		assertEquals(6, RouteListTest.routes(search("Lo Wu", "Lok Ma Chau")).size());
		assertEquals(Arrays.asList("Island|Kennedy Town|Admiralty", "Changes: 0|Stops: 5"),
				firstRoute("Kennedy Town", "Admiralty"));
		assertEquals(Arrays.asList("Island|Chai Wan|Admiralty", "Tsuen Wan|Admiralty|Tsim Sha Tsui",
				"West Rail|East Tsim Sha Tsui|Hung Hom", "East Rail|Hung Hom|Lo Wu", "Changes: 3|Stops: 24"),
				firstRoute("Chai Wan", "Lo Wu"));
		assertEquals(Arrays.asList("West Rail|Tuen Mun|Tsim Sha Tsui", "Tsuen Wan|Tsim Sha Tsui|Admiralty",
				"Island|Admiralty|North Point", "Tseung Kwan O|North Point|Po Lam", "Changes: 3|Stops: 22"),
				firstRoute("Tuen Mun", "Po Lam"));
		assertEquals(Arrays.asList("Ma On Shan|Wu Kai Sha|Tai Wai", "East Rail|Tai Wai|Hung Hom",
				"West Rail|Hung Hom|Nam Cheong", "Tung Chung|Nam Cheong|Sunny Bay",
				"Disneyland Resort|Sunny Bay|Disneyland Resort", "Changes: 4|Stops: 18"),
				firstRoute("Wu Kai Sha", "Disneyland Resort"));
		// Central and Hong Kong are one interchange: the Airport Express starts at Hong Kong
		assertEquals(Arrays.asList("Airport Express|Hong Kong|Airport", "Changes: 0|Stops: 3"),
				firstRoute("Central", "Airport"));
	}

	@Test
	public void chineseNames() throws Exception {
		// The language is set before Main starts so that the spinners and badges use Chinese
		// names.
		Global.langset = "中文";
		Main main = startMain();
		choose(main, R.id.sourceval, "金鐘");
		assertEquals("TWL ISL SIL", MainTest.badges(main, "s"));
		restartApp();
		// The language is set again after the restart so that the search also runs on Chinese
		// names.
		Global.langset = "中文";
		assertEquals(Arrays.asList("荃灣|金鐘|尖沙咀", "Changes: 0|Stops: 1"), firstRoute("金鐘", "尖沙咀"));
	}
}
