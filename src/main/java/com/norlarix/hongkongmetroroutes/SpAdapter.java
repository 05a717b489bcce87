/*
 * Styles the rows of a metro line list that SimpleAdapter builds, and on the line filter screens
 * turns a toggle or checkbox in each row into an edit of shared filter state. getView lets the
 * parent bind the text first, then reads that text back to choose colors and text sizes, so
 * styling depends on the bound strings rather than on the data map.
 * Global.SpAdapterCallingActivity must be set before the list is drawn, because it decides how row
 * 0 is styled and which of the two buttons is shown. Toggle changes update Global.lineinclusion
 * and Global.linesExcluded, and checkbox changes update Global.linefiltration and
 * Global.routesLinesExcl.
 */
package com.norlarix.hongkongmetroroutes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.List;

public class SpAdapter extends SimpleAdapter {

	private Context myContext;
	/**
	 * Default text colors of the line cell, taken from the first view styled and reused for every
	 * later row so the header look can be restored after rows were set to white.
	 */
	ColorStateList cols;


	public SpAdapter(Context context, List<HashMap<String, String>> aData,
					 int resource, String[] from, int[] to) {
		super(context, aData, resource, from, to);
		// reference our passed in context and save it below
		myContext = context;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckBox cb;
		ToggleButton tb;
		TextView onofftext;
		// get a view from the SimpleAdapter
		View view = super.getView(position, convertView, parent);

		// get references to our views
		TextView line =  view.findViewById(R.id.line);
		TextView fnam =  view.findViewById(R.id.fnam);
		TextView tnam =  view.findViewById(R.id.tnam);
		onofftext =  view.findViewById(R.id.onofftext);
		tb = view.findViewById(R.id.onoff);
		cb = view.findViewById(R.id.checkBox);


		// This runs before any setTextColor in the same call, so it holds the layout's own colors,
		// and later calls leave it as first set.
		if (cols == null)
		   cols = line.getTextColors();

		// set some defaults - will be overridden below
		line.setBackgroundColor(Color.TRANSPARENT);

		// Row 0 keeps the default colors and other rows get white text, which the branches further
		// down may set again.
		if (position > 0)
		   line.setTextColor(myContext.getResources().getColor(R.color.white));
		else
		   line.setTextColor(cols);

		// Both name cells are cleared so that a recycled row does not keep the background from the
		// empty-line case below.
		fnam.setBackgroundColor(Color.TRANSPARENT);
		tnam.setBackgroundColor(Color.TRANSPARENT);

		// now set some styles
		String lineStr = line.getText().toString();
		String fnamStr = fnam.getText().toString();
		
		
		// The label is compared in English or Chinese. The labels all differ, so at most one of
		// these tests sets the background, and an unmatched label stays transparent.
		if (lineStr.equals("East Rail") || lineStr.equals("東鐵"))
			line.setBackgroundColor(myContext.getResources().getColor(R.color.a));

		if (lineStr.equals("Kwun Tong") || lineStr.equals("觀塘"))
			line.setBackgroundColor(myContext.getResources().getColor(R.color.b));

		if (lineStr.equals("Tsuen Wan") || lineStr.equals("荃灣"))
			line.setBackgroundColor(myContext.getResources().getColor(R.color.c));

		if (lineStr.equals("Island") || lineStr.equals("港島"))
			line.setBackgroundColor(myContext.getResources().getColor(R.color.d));

		
		if (lineStr.equals("Tung Chung") || lineStr.equals("東涌"))
			line.setBackgroundColor(myContext.getResources().getColor(R.color.e));

		if (lineStr.equals("Airport Express") || lineStr.equals("机场快线"))
			line.setBackgroundColor(myContext.getResources().getColor(R.color.f));

		if (lineStr.equals("Tseung Kwan O") || lineStr.equals("將軍澳"))
			line.setBackgroundColor(myContext.getResources().getColor(R.color.g));

		if (lineStr.equals("West Rail") || lineStr.equals("西鐵"))
			line.setBackgroundColor(myContext.getResources().getColor(R.color.h));

		if (lineStr.equals("Ma On Shan") || lineStr.equals("馬鞍山"))
			line.setBackgroundColor(myContext.getResources().getColor(R.color.i));

		if (lineStr.equals("Disneyland Resort") || lineStr.equals("迪士尼"))
			line.setBackgroundColor(myContext.getResources().getColor(R.color.j));

		if (lineStr.equals("South Island") || lineStr.equals("南港島"))
			line.setBackgroundColor(myContext.getResources().getColor(R.color.k));
		

		
		
		// Row 0 is drawn as a plain header with default colors, except on the two filter screens,
		// where it is styled like any other line row.
		if (position == 0 && !( Global.SpAdapterCallingActivity.equals("FilterLines") ||
				  Global.SpAdapterCallingActivity.equals("InPlaceFilterLines")
				) ) {
			// setTextAppearance can replace the text color from the style, so the default colors
			// are set again after it.
			line.setTextAppearance(myContext, android.R.style.TextAppearance_Medium);
			line.setTextColor(cols);
		}
		
	    else { 

		   // A row with no line label but a name in fnam gets the same background across all three
		   // cells. A row where both are empty matches none of these branches and keeps the
		   // earlier defaults.
		   if (  lineStr.equals("") && 
				  ! fnamStr.equals("") ) {
			  line.setBackgroundColor(myContext.getResources().getColor(R.color.back));
			  fnam.setBackgroundColor(myContext.getResources().getColor(R.color.back));
			  tnam.setBackgroundColor(myContext.getResources().getColor(R.color.back));

			  line.setTextAppearance(myContext, android.R.style.TextAppearance_Medium);
		   }
		   
		   // A labelled row uses small text when fnam is filled and medium text when it is empty,
		   // and white is set again after each appearance change.
		   if (  ! lineStr.equals("") &&
				 ( ! fnamStr.equals("") ) ) {
			  line.setTextAppearance(myContext, android.R.style.TextAppearance_Small);
			  line.setTextColor(myContext.getResources().getColor(R.color.white));
		   }
		   
		   if (  ! lineStr.equals("") &&
				 ( fnamStr.equals("") ) ) {
			  line.setTextAppearance(myContext, android.R.style.TextAppearance_Medium);
			  line.setTextColor(myContext.getResources().getColor(R.color.white));
		   }
		}
		
		// The onofftext cell carries the row's "ON"/"OFF" state. Any value other than "OFF",
		// including empty, shows as checked.
		String onofftxt = onofftext.getText().toString();
		
		// Only one of the two screen names can match, so at most one button is made visible. For
		// any other caller, visibility is left as the layout has it.
		if (Global.SpAdapterCallingActivity.equals("FilterLines") ) {
		   tb.setVisibility(View.VISIBLE);
		   cb.setVisibility(View.GONE);
		   if (onofftxt.equals("OFF")) 
		      tb.setChecked(false);
		   else 
			  tb.setChecked(true);
		}

		if (Global.SpAdapterCallingActivity.equals("InPlaceFilterLines") ) {
		   tb.setVisibility(View.GONE);
		   cb.setVisibility(View.VISIBLE);
		   if (onofftxt.equals("OFF")) 
		      cb.setChecked(false);
		   else 
			  cb.setChecked(true);
		}

		// The listener is attached after setChecked, so on a recycled row setChecked may fire the
		// old listener. When onofftext holds "ON" or "OFF", that call finds the stored state
		// already equal to the new one and changes nothing.
		tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			String currentonoff = "";
			String wasonoff = "";

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
				// The state is read from the button and compared with the row's onofftext, so a
				// callback that does not change the stored state is ignored.
				if (compoundButton.isChecked()) {
					currentonoff = "ON";
				} else {
					currentonoff = "OFF";
				}
				// The button must be a direct child of the row view that holds fnam and onofftext.
				// The line name is taken from fnam, not from the line cell.
				View row = (View) compoundButton.getParent();
				TextView line = row.findViewById(R.id.fnam);
				String lineNam = line.getText().toString();

				TextView onofftext = row.findViewById(R.id.onofftext);
				wasonoff = onofftext.getText().toString();

				if (!currentonoff.equals(wasonoff)) {
					// The row keeps the new state, so switching back in the same visit counts too.
					onofftext.setText(currentonoff);
					if (Global.lineinclusion != null) {
						if (Global.lineinclusion.size() > 0) {
							HashMap<String, String> lines;
							int maxlines = Global.lineinclusion.size();
							// Every map whose "line" equals the name is updated, not just the
							// first, and each map needs a "line" value. The excluded list holds
							// the name at most once: it is added on OFF and removed on ON.
							for (int i = 0; i < maxlines; i++) {

								lines = Global.lineinclusion.get(i);
								String li = lines.get("line");
								if (li.equals(lineNam)) {
									lines.put("include", currentonoff);
									lines.put("changed", "Y");
									if (currentonoff.equals("OFF")) {
										if (!Global.linesExcluded.contains(lineNam)) {
											Global.linesExcluded.add(lineNam);
										}
									}
									if (currentonoff.equals("ON")) {
										if (Global.linesExcluded.contains(lineNam)) {
											Global.linesExcluded.remove(lineNam);
										}
									}
								}
							}
						}
					}
					// The hint is shown only when toasts are on and Global.toastFilterOnce is
					// still empty. Setting it to "done" stops later toggles here from showing it
					// again.
					if (Global.toggleToast.equals("ON")) {
						if (Global.toastFilterOnce.equals("")) {
							String filtertoast1 = myContext.getResources().getString(R.string.filterToast1);
							String filtertoast2new = String.format(myContext.getResources().getString(R.string.filterToast2)
									, myContext.getResources().getString(R.string.filterSave));
							Toast.makeText(myContext, filtertoast1 + filtertoast2new
									, Toast.LENGTH_SHORT).show();
							Global.toastFilterOnce = "done";
						}
					}
				}
			}

		});
		// This follows the same flow as the toggle listener, but for the in-place screen: it
		// writes to Global.linefiltration and Global.routesLinesExcl and shows no hint.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			String currentonoff = "";
			String wasonoff = "";

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (button.isChecked()) {
					currentonoff = "ON";
				} else {
					currentonoff = "OFF";
				}
				View row = (View) button.getParent();
				TextView line = row.findViewById(R.id.fnam);
				String lineNam = line.getText().toString();

				TextView onofftext = row.findViewById(R.id.onofftext);
				wasonoff = onofftext.getText().toString();

				if (!currentonoff.equals(wasonoff)) {
					onofftext.setText(currentonoff);
					if (Global.linefiltration != null) {
						if (Global.linefiltration.size() > 0) {
							HashMap<String, String> lines;
							int maxlines = Global.linefiltration.size();
							for (int i = 0; i < maxlines; i++) {

								lines = Global.linefiltration.get(i);
								String li = lines.get("line");
								if (li.equals(lineNam)) {
									lines.put("include", currentonoff);
									lines.put("changed", "Y");
									if (currentonoff.equals("OFF")) {
										if (!Global.routesLinesExcl.contains(lineNam)) {
											Global.routesLinesExcl.add(lineNam);
										}
									}
									if (currentonoff.equals("ON")) {
										if (Global.routesLinesExcl.contains(lineNam)) {
											Global.routesLinesExcl.remove(lineNam);
										}
									}
								}
							}
						}
					}
				}
			}
		});

		// return the view
		return view;
	}
}
