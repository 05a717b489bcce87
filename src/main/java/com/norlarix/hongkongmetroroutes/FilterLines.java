/*
 * Shows the line switches in one of two modes, chosen by Global.FilterLineCallingActivity, which
 * the caller sets before starting this screen. In Main's mode the list is Global.lineinclusion,
 * and Save writes it through DBOps.updateLineInclusion before finishing. In RouteList's mode Save
 * is hidden and the list is Global.linefiltration, which is built from Global.routesLines on the
 * first visit and reused on later ones.
 */
package com.norlarix.hongkongmetroroutes;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Switches lines off and on: from Main for searches and station lists (stored on Save), from
 * RouteList for the routes shown there (not stored).
 */
public class FilterLines extends AppCompatActivity {

	DBOps db = new DBOps(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_lines);

		ArrayList<HashMap<String, String>> lines = Global.lineinclusion;
		Global.SpAdapterCallingActivity = "FilterLines";
		if (Global.FilterLineCallingActivity.equals("RouteList")) {
			findViewById(R.id.save).setVisibility(View.GONE);
			// The lines of the routes shown, described as in Global.lineinclusion.
			if (Global.linefiltration.size() == 0) {
				// Each lineinclusion entry with a matching line code adds a row switched ON,
				// whatever its stored setting; a code listed twice in routesLines adds its rows
				// twice.
				for (String code : Global.routesLines) {
					for (HashMap<String, String> included : Global.lineinclusion) {
						if (included.get("line").equals(code)) {
							HashMap<String, String> line = new HashMap<String, String>();
							line.put("line", code);
							line.put("linename", included.get("linename"));
							line.put("branch", included.get("branch"));
							line.put("include", "ON");
							line.put("changed", "");
							Global.linefiltration.add(line);
						}
					}
				}
			}
			lines = Global.linefiltration;
			Global.SpAdapterCallingActivity = "InPlaceFilterLines";
		}

		ListView list = findViewById(R.id.filterList);
		list.setAdapter(new SpAdapter(this, lines, R.layout.liststndet,
				new String[]{"linename", "line", "branch", "include"},
				new int[]{R.id.line, R.id.fnam, R.id.tnam, R.id.onofftext}));
	}

	public void save(View view) {
		try {
			db.openDataBase();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
		db.updateLineInclusion();
		db.close();
		finish();
	}
}
