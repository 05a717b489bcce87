/*
 * Lists metro lines from a list of maps, with a case-insensitive name search. getView fills a
 * listrowd row from the map at that position in FilteredList, which getCount and getItem also
 * read. The filter changes what is shown by replacing that list and calling notifyDataSetChanged.
 * Both lists start as the same list passed in, and the filter builds new lists without changing
 * OriginalList.
 */
package com.norlarix.hongkongmetroroutes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SpLineAdapter extends SimpleAdapter implements Filterable {

	private Context myContext;
	private ArrayList<HashMap<String, String>> FilteredList;
	private ArrayList<HashMap<String, String>> OriginalList;
	private LayoutInflater mInflater;
	/**
	 * Default name colors from the first row built, used to undo the gray given to rows whose
	 * "live" is "N" when views are reused.
	 */
	ColorStateList cols;

	public SpLineAdapter(Context context, ArrayList<HashMap<String, String>> aData,
			int resource, String[] from, int[] to) {
		super(context, aData, resource, from, to);
		// reference our passed in context and save it below
		myContext = context;
		FilteredList = aData;
		OriginalList = aData;
		mInflater = LayoutInflater.from(context);

	}

	public int getCount() {
		return FilteredList.size();
	}

	public Object getItem(int i) {
		return FilteredList.get(i);
	}


	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View row, ViewGroup parent) {
		// A reused row is filled again; only a null row is inflated, and it is inflated without a
		// parent.
		if (row == null) {
			row = mInflater.inflate(R.layout.listrowd, null);
		}
		TextView nam = row.findViewById(R.id.nam);
		TextView A = row.findViewById(R.id.A);
		TextView B = row.findViewById(R.id.B);
		TextView C = row.findViewById(R.id.C);
		TextView D = row.findViewById(R.id.D);
		TextView E = row.findViewById(R.id.E);
		TextView F = row.findViewById(R.id.F);
		TextView G = row.findViewById(R.id.G);
		TextView H = row.findViewById(R.id.H);
		TextView I = row.findViewById(R.id.I);
		TextView J = row.findViewById(R.id.J);
		TextView K = row.findViewById(R.id.K);
		TextView live = row.findViewById(R.id.live);

		if (cols == null) {
			cols = nam.getTextColors();
		}

		HashMap<String, String> line = FilteredList.get(position);

		nam.setText(line.get("name"));
		A.setText(line.get("A"));
		B.setText(line.get("B"));
		C.setText(line.get("C"));
		D.setText(line.get("D"));
		E.setText(line.get("E"));
		F.setText(line.get("F"));
		G.setText(line.get("G"));
		H.setText(line.get("H"));
		I.setText(line.get("I"));
		J.setText(line.get("J"));
		K.setText(line.get("K"));
		live.setText(line.get("live"));

		// The color is reset on every row first, since a recycled view may still be gray.
		nam.setTextColor(cols);

		String livestat = line.get("live");
		if (livestat != null) {
			if (livestat.equals("N"))
				nam.setTextColor(android.graphics.Color.LTGRAY);
		}

		return row;
	}

	public Filter getFilter() {
		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

				// Runs on the UI thread after performFiltering has run in the background. The new
				// list replaces FilteredList before the view is told to redraw.
				FilteredList = (ArrayList<HashMap<String, String>>) filterResults.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
				FilterResults results = new FilterResults(); 
				ArrayList<HashMap<String, String>> FilteredArrList = new ArrayList<HashMap<String, String>>();

				// An empty or null query returns OriginalList itself, so a cleared search shows
				// every line in its first order.
				if (charSequence == null || charSequence.length() == 0) {
					results.values = OriginalList;
					results.count = OriginalList.size();
				}
				else {
					// Matching maps are shared, not copied, and keep the order of OriginalList.
					int llmax = OriginalList.size();

					for (int i = 0; i < llmax; i++) {
						HashMap<String, String> lineF = OriginalList.get(i);
						String ll = lineF.get("name");
						// Name and query are both lower-cased, so "tsu" and "Tsu" match "Tsuen
						// Wan". Every entry needs a "name".
						if (ll.toLowerCase().contains(charSequence.toString().toLowerCase()) )
						{
							FilteredArrList.add(lineF);
						}

					}
					results.values = FilteredArrList;
					results.count = FilteredArrList.size();
				}

				return results;
			}
		};

		return filter;
	}

}
