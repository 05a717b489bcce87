/*
 * Shows the station in Global.stationMap as a header row plus one row for each metro line that
 * serves it, adding the interchange name where Global.vialist has one. onStart rebuilds the rows
 * each time the screen becomes visible and closes the screen when no station is set. Line names
 * come from Global.linenames, which is loaded from the database and stored there when it is empty.
 * googMap opens the station's coordinates in a map app.
 */
package com.norlarix.hongkongmetroroutes;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class StationDetails extends AppCompatActivity {

	NetworkInfo ni;
	ConnectivityManager cm;
	/**
	 * Created with the activity as its context when the instance is built.
	 */
	DBOps db = new DBOps(this);
	Vibrator Vib;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_details);
		Vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

	}

	@Override
	protected void onStart() {
		super.onStart();
		if (Global.stationMap == null) {
			this.finish();
			return;
		}

		String title_0 = getResources().getString(R.string.SDTitle);
	    String title_1 = String.format(title_0, Global.station);
		setTitle (title_1);
		
		ArrayList<HashMap<String, String>> stmaplines;
	
		stmaplines = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> lp;

		// The database is used only when Global.linenames is null or empty. A failed open is
		// printed, and fetchLines is still called.
		if (Global.linenames != null &&
			Global.linenames.size() > 0	)
			lp = Global.linenames;
		else {
			try {
				db.openDataBase();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			lp = db.fetchLines();
			db.close();
			// Only a non-null result is stored, so a failed load is tried again on the next start.
			if (lp != null)
				Global.linenames = lp;
		}
		
		HashMap<String, String> linen;
        
		HashMap<String, String> line = new HashMap<String, String>();
	    String lstn = getResources().getString(R.string.SDLines);
	    String lstn1 = String.format(lstn, Global.station);
	    // Row 0 has only key "1". SpAdapter styles it as a header because the caller set below is
	    // not a filter screen.
	    line.put("1", lstn1);
	    stmaplines.add(line);
       
	    if (lp != null) {

	       int maxlines = lp.size();
	       for (int i = 0; i < maxlines; i++) {

		       linen = lp.get(i);
		       String lin = linen.get("lincode");
		       String linname = linen.get("name");
			   String lincode = lin.toLowerCase(Locale.UK);
			   String via = "";
			   int mx = Global.vialist.size();

			   String stCd = Global.stationMap.get("stn");
			   int z = 0;
			   // A linear scan that stops at the first entry for this station and line. The via
			   // entry's line value is cut to its first character, so "ab" compares as "a" against
			   // the lower-cased code.
			   while (z < mx) {
				   HashMap<String, String> vialine = Global.vialist.get(z);
				   String vistn = vialine.get("stn");
				   String vAlin = vialine.get("line");
				   if (vAlin.length() > 1)
					   vAlin = vAlin.substring(0,1);

				   if (vistn.equals(stCd) &&
					   vAlin.equals(lincode)) {
					   via = "via " + vialine.get("vianame");
					   break;
				   }
				   z++;
			   }

			   // stationMap is keyed by the line code in its stored case. A row is added only when
			   // that value is non-empty, which marks the station as being on this line.
			   String sval = Global.stationMap.get(lin);
			   if (sval != null && !sval.equals("")) {
			      line = new HashMap<String, String>();
			      line.put("1", linname);
			      line.put("2", via);
			      line.put("3", "");
			      stmaplines.add(line);
			   }
		    }
	    }  
  	
		// Set before the adapter is created, so SpAdapter's getView, which reads it for every row,
		// sees this screen.
		Global.SpAdapterCallingActivity = "StationDetails";
		ListView listl = findViewById( R.id.listStationDetails );
		listl.setAdapter(new SpAdapter(
		     this, stmaplines,
		     R.layout.liststndet, new String[]{"1", "2", "3"}, new int[]{
		     R.id.line, R.id.fnam, R.id.tnam}));

		// A station whose "live" is "N" still gets its rows, plus a short notice.
		if (Global.stationMap.get("live").equals("N")) {
			String msg = getResources().getString(R.string.underconsS);
			Toast.makeText(this.getBaseContext(), msg, Toast.LENGTH_SHORT ).show();
		}
	}

	public void googMap(@SuppressWarnings("UnusedParameters") View view) {
		String lat = Global.stationMap.get("lat");
		String lon = Global.stationMap.get("lon");


		// Nothing happens unless both coordinates are present.
		if (lat != null && lon != null) {

			String geoLocation = "geo:" + lat + "," + lon;

			// A network connection is required. The phone vibrates for 100 ms if vibration is on,
			// and the geo: intent starts only if some app can handle it.
			ni = cm.getActiveNetworkInfo();
			if (ni != null) { 
				
				if (Global.toggleVibration.equals("ON") )
					Vib.vibrate(100);
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(geoLocation));
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				}
			}	else 
				Toast.makeText(this.getBaseContext(), "Internet OFF, Map cannot be shown", Toast.LENGTH_SHORT ).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
