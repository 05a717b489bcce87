/*
 * Runs the route search once in onCreate and keeps the result in routes, then rebuilds the shown
 * list in every onStart from routes and Global.routesLinesExcl. Since onStart runs again when
 * FilterLines finishes, switches made there show on return without a new search. A tap on a leg
 * loads that leg's stations and opens LineDetails; the filter button opens FilterLines in
 * RouteList's mode.
 */
package com.norlarix.hongkongmetroroutes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The routes between the stations chosen on Main, without those that use a line switched off in
 * the in-place filter.
 */
public class RouteList extends AppCompatActivity {

	DBOps db = new DBOps(this);
	ArrayList<HashMap<String, String>> routes;
	ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_list);

		try {
			db.openDataBase();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
		db.createEmptyRoutetables();
		routes = db.searchRoutes();
		db.close();

		list = findViewById(R.id.routeList);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> leg = (HashMap<String, String>) parent.getItemAtPosition(position);
				// Only leg rows carry a line code.
				if (leg.get("6").equals(""))
					return;
				// Keys "4" and "5" hold the leg's end station numbers in travel order; for from 12
				// and to 7, stnrf is 7, stnrt is 12 and ascdesc is "DESC".
				int from = Integer.parseInt(leg.get("4"));
				int to = Integer.parseInt(leg.get("5"));
				Global.line = leg.get("6");
				Global.stnrf = Math.min(from, to);
				Global.stnrt = Math.max(from, to);
				Global.ascdesc = from < to ? "ASC" : "DESC";
				Global.lineDetailsCallingActivity = "RouteList";
				// Replaced before db.lineDetails() runs, so the list LineDetails shows starts
				// empty for this leg.
				Global.stnlineslist = new ArrayList<>();
				try {
					db.openDataBase();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				db.lineDetails();
				db.close();
				startActivity(new Intent(RouteList.this, LineDetails.class));
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A route is shown unless one of its lines (rL, comma-separated) is switched off; the
		// heading row has none.
		ArrayList<HashMap<String, String>> shown = new ArrayList<HashMap<String, String>>();
		for (HashMap<String, String> row : routes) {
			boolean excluded = false;
			// For rL "TWL,ISL" with ISL switched off, the route is dropped; an empty rL splits to
			// one empty code.
			for (String line : row.get("rL").split(","))
				if (Global.routesLinesExcl.contains(line))
					excluded = true;
			if (!excluded)
				shown.add(row);
		}
		Global.SpAdapterCallingActivity = "RouteList";
		list.setAdapter(new SpAdapter(this, shown, R.layout.liststndet, new String[]{"1", "2", "3"},
				new int[]{R.id.line, R.id.fnam, R.id.tnam}));
	}

	public void filterLines(View view) {
		Global.FilterLineCallingActivity = "RouteList";
		startActivity(new Intent(this, FilterLines.class));
	}
}
