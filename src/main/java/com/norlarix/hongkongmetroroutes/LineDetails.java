/*
 * Lists Global.stnlineslist through SpLineAdapter, narrows it by the text box as the user types,
 * and acts on a tap according to Global.lineDetailsCallingActivity. In "MainSpinnerTouch" mode a
 * tap writes the station name to Global.sname or Global.dname, as Global.spinner says, and
 * finishes back to Main. In any other mode it stores the row in Global.station and
 * Global.stationMap and opens StationDetails. The caller fills the list and sets the mode before
 * starting this screen.
 */
package com.norlarix.hongkongmetroroutes;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

/**
 * Lists Global.stnlineslist: a line's stations (from Main or a RouteList leg), or every live
 * station as the picker of the enhanced station search.
 */
public class LineDetails extends AppCompatActivity {

	SpLineAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.line_details);
		if (!Global.lineDetailsCallingActivity.equals("MainSpinnerTouch"))
			setTitle(Global.linenam);

		adapter = new SpLineAdapter(this, Global.stnlineslist, R.layout.listrowd,
				new String[]{"name"}, new int[]{R.id.nam});
		ListView list = findViewById(R.id.lineList);
		list.setAdapter(adapter);

		EditText filter = findViewById(R.id.lineFilter);
		filter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering is asynchronous: the list narrows only once the filter publishes its
				// result on the main thread.
				adapter.getFilter().filter(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taken from the adapter, not from Global.stnlineslist, so that after filtering
				// the position points at the row shown.
				@SuppressWarnings("unchecked")
				HashMap<String, String> station = (HashMap<String, String>) adapter.getItem(position);
				// Heading and empty rows have no station.
				if (station.get("stn") == null)
					return;
				String name = station.get("name");
				if (Global.lineDetailsCallingActivity.equals("MainSpinnerTouch")) {
					if (Global.spinner.equals("S"))
						Global.sname = name;
					if (Global.spinner.equals("D"))
						Global.dname = name;
					finish();
				} else {
					Global.station = name;
					Global.stationMap = station;
					startActivity(new Intent(LineDetails.this, StationDetails.class));
				}
			}
		});
	}
}
