/*
 * Main screen of a metro route finder: the user picks a source and a destination station, starts a
 * route search, and can open line details, filters, settings and menu actions. A station can be
 * picked from a spinner, from a typed autocomplete box, from a separate enhanced search screen, or
 * as the nearest station to the last known network location. Picking a station opens DBOps, runs a
 * query, closes it again, and then reads the results from Global static fields to show the
 * station's line badges and fare zone. Most state passes between this screen and the other screens
 * through Global. The last picked station names and a search counter are saved in the
 * "localPreferences" file when the screen pauses, and are restored in onCreate and onStart.
 */
package com.norlarix.hongkongmetroroutes;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Main extends AppCompatActivity {

	/**
	 * Private preferences file that holds the keys theme, sname, dname, searchCounter and
	 * isFirstRun; it is opened at the start of onCreate, before anything reads it.
	 */
	SharedPreferences defaultSettings;
	Vibrator Vib;
	ConnectivityManager cm;
	NetworkInfo ni;
	ImageButton destinationButton;
	ImageButton sourceButton;

	/**
	 * Marks which side a typed autocomplete pick is for: "X" on one side and "" on the other. Both
	 * start empty, so a pick does nothing until typeSource or typeDestination has run.
	 */
	String typeSour = "", typeDest = "";
	InputMethodManager imm;
	LocationManager locationManager;
	LocationListener locLis;
	/**
	 * Kept between calls and never cleared, so if a later lookup is skipped or fails,
	 * nearbyStation still uses the fix stored earlier.
	 */
	Location lastKnownLocation;
	Spinner sourspinner, destspinner;
	AutoCompleteTextView typeSearch;
	/**
	 * Both spinners share this adapter, and it also turns station names into positions;
	 * ArrayAdapter.getPosition returns -1 for a name it does not hold, which is why callers check
	 * for position >= 0.
	 */
	ArrayAdapter<String> spinneradapter;
	ArrayAdapter<String> autocompadapter;
	/**
	 * Each query in this class is wrapped in openDataBase and close, so the connection is open
	 * only while a query runs.
	 */
	DBOps db = new DBOps(this);
	/**
	 * geo: URI built by the long-click handlers just before they call stationMap, which reads it.
	 */
	String mapS = "";

	/**
	 * One badge view for each line code a to k, plus the zone label; the source spinner listener
	 * hides them all and then shows only the badges that apply.
	 */
	TextView sourceLineA, sourceLineB, sourceLineC, sourceLineD, sourceLineE, sourceLineF, sourceLineG, sourceLineH,
			sourceLineI, sourceLineJ, sourceLineK, szone;

	TextView destLineA, destLineB, destLineC, destLineD, destLineE, destLineF, destLineG, destLineH, destLineI,
			destLineJ, destLineK, dzone;

	ProgressBar pb;
	ImageView sourceButtontt, sourceTypett, destinationButtontt, destinationTypett, menutt, filtertt;

	String manufacturer;
	int androidVers;
	String installSource;
	/**
	 * Number of searches started since the last successful review request; from 20 onward each
	 * search asks for an in-app review.
	 */
	int searchCounter;

	/**
	 * Startup order matters here: the night mode and locale are applied before setContentView so
	 * the inflated layout uses them, and Global.langset is read only after db.getUserSettings has
	 * run. After the layout exists, the method restores saved station names, builds the adapters,
	 * and wires the autocomplete, spinner, location, button and radio handlers. It ends with the
	 * notice dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		defaultSettings = getSharedPreferences("localPreferences", MODE_PRIVATE);

		// A missing or empty theme leaves the night mode as it is; any stored value other than
		// "dark" or "light" follows the system setting.
		String theme = defaultSettings.getString("theme", "");
		if (theme != null && !theme.equals("")) {
			switch (theme) {
			case "default":
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
				break;
			case "dark":
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
				break;
			case "light":
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				break;
			default:
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
			}
		}
		// The field itself is the default, so on a fresh start with nothing saved the count stays
		// 0.
		searchCounter = defaultSettings.getInt("searchCounter", searchCounter);

		Vib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Failures to create or open the database are only printed, and setup goes on to the next
		// step either way.
		try {
			db.createDataBase();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		try {
			db.openDataBase();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
		db.getUserSettings();

		// "Default" keeps the device locale, "中文" selects Chinese, and any other value selects
		// English; for example a setting of "English" gives Locale("en").
		Locale loc = Locale.getDefault();
		if (!Global.langset.equals("Default")) {
			if (Global.langset.equals("中文"))
				loc = new Locale("zh");
			else
				loc = new Locale("en");
		}
		Locale.setDefault(loc);
		Configuration config = new Configuration();
		config.locale = loc;
		// This runs before setContentView so that the strings in the layout resolve in the chosen
		// language.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		// Stores the two-letter language code, such as "zh" or "en", for the other screens to
		// read.
		Global.language = Locale.getDefault().getLanguage();

		setContentView(R.layout.main);
		// setColour looks up views in the layout, so it has to run after setContentView.
		setColour();

		// The inclusion list is kept in Global, so it is fetched only when it is null or empty,
		// not on every onCreate.
		if (Global.lineinclusion == null || Global.lineinclusion.size() <= 0)
			db.fetchLineInclusion();
		// The marker is cleared before lineDetails runs; enhancedStationSearch compares it with
		// "MainSpinnerTouch" to decide whether it can reuse Global.stnlineslist.
		Global.lineDetailsCallingActivity = "";
		db.lineDetails();

		// Both adapters are built over the same Global.stations list, so a name typed in
		// autocomplete can be found in the spinner adapter.
		spinneradapter = new ArrayAdapter<String>(this, R.layout.list_item, Global.stations);
		autocompadapter = new ArrayAdapter<String>(this, R.layout.list_item, Global.stations);

		sourspinner = findViewById(R.id.sourceval);
		destspinner = findViewById(R.id.destinationval);
		typeSearch = findViewById(R.id.typeSearch);

		sourspinner.setAdapter(spinneradapter);
		destspinner.setAdapter(spinneradapter);

		sourceButtontt = findViewById(R.id.sourceButtontt);
		sourceTypett = findViewById(R.id.sourceTypett);
		destinationButtontt = findViewById(R.id.destinationButtontt);
		destinationTypett = findViewById(R.id.destinationTypett);
		menutt = findViewById(R.id.menutt);
		filtertt = findViewById(R.id.filtertt);

		// Saved names are restored only when Global holds no name or holds the "select" entry;
		// onStart later moves the spinners to these names.
		if (Global.sname.equals("") || Global.sname.equals("select")) {
			String sn = defaultSettings.getString("sname", "");
			if (sn != null && !sn.equals(""))
				Global.sname = sn;
		}
		if (Global.dname.equals("") || Global.dname.equals("select")) {
			String dn = defaultSettings.getString("dname", "");
			if (dn != null && !dn.equals(""))
				Global.dname = dn;
		}

		typeSearch.setAdapter(autocompadapter);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// The picked text is turned back into a spinner position. setSelection then fires that
		// spinner's listener, which does the database lookup and updates the badges, so this
		// handler only has to hide the box and the keyboard.
		typeSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String selectedStation = typeSearch.getText().toString();
				int stationPosition = spinneradapter.getPosition(selectedStation);

				if (typeSour.equals("X"))
					sourspinner.setSelection(stationPosition);
				if (typeDest.equals("X"))
					destspinner.setSelection(stationPosition);

				typeSearch.setVisibility(View.GONE);
				imm.hideSoftInputFromWindow(typeSearch.getWindowToken(), 0);
			}
		});

		// The database is closed here; every later query opens it again first.
		db.close();
		sourceLineA = findViewById(R.id.sA);
		sourceLineB = findViewById(R.id.sB);
		sourceLineC = findViewById(R.id.sC);
		sourceLineD = findViewById(R.id.sD);
		sourceLineE = findViewById(R.id.sE);
		sourceLineF = findViewById(R.id.sF);
		sourceLineG = findViewById(R.id.sG);
		sourceLineH = findViewById(R.id.sH);
		sourceLineI = findViewById(R.id.sI);
		sourceLineJ = findViewById(R.id.sJ);
		sourceLineK = findViewById(R.id.sK);
		szone = findViewById(R.id.szone);

		destLineA = findViewById(R.id.dA);
		destLineB = findViewById(R.id.dB);
		destLineC = findViewById(R.id.dC);
		destLineD = findViewById(R.id.dD);
		destLineE = findViewById(R.id.dE);
		destLineF = findViewById(R.id.dF);
		destLineG = findViewById(R.id.dG);
		destLineH = findViewById(R.id.dH);
		destLineI = findViewById(R.id.dI);
		destLineJ = findViewById(R.id.dJ);
		destLineK = findViewById(R.id.dK);
		dzone = findViewById(R.id.dzone);

		// Each selection first hides all eleven badges, the zone label and the typing box, so
		// badges left from the previous station never stay on screen.
		sourspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int sspinnerpos, long id) {
				sourceLineA.setVisibility(View.GONE);
				sourceLineB.setVisibility(View.GONE);
				sourceLineC.setVisibility(View.GONE);
				sourceLineD.setVisibility(View.GONE);
				sourceLineE.setVisibility(View.GONE);
				sourceLineF.setVisibility(View.GONE);
				sourceLineG.setVisibility(View.GONE);
				sourceLineH.setVisibility(View.GONE);
				sourceLineI.setVisibility(View.GONE);
				sourceLineJ.setVisibility(View.GONE);
				sourceLineK.setVisibility(View.GONE);
				szone.setVisibility(View.GONE);

				typeSearch.setVisibility(View.GONE);
				imm.hideSoftInputFromWindow(typeSearch.getWindowToken(), 0);

				String station = sourspinner.getSelectedItem().toString();

				// "select" is the placeholder entry: picking it leaves the badges hidden and does
				// not change Global.
				if (!station.equals("select")) {
					// Global.spinner is set to "S" before the shared spinnerStationSelect call;
					// the destination listener makes the same call with "D". Afterwards this side
					// reads Global.sline and Global.szone.
					Global.spinner = "S";
					Global.sname = station;
					Global.sspinnerpos = sspinnerpos;
					try {
						db.openDataBase();
					} catch (SQLException sqle) {
						sqle.printStackTrace();
					}

					db.spinnerStationSelect();
					db.close();

					if (Global.sline != null) {
						int size = Global.sline.size();
						// Only the first character of each entry picks a badge. For example, "a1"
						// and "a2" both show badge A with the text Global.shortnameMap.get("a");
						// empty entries are skipped, and a code outside a to k shows nothing.
						for (int i = 0; i < size; i++) {
							if (Global.sline.get(i).length() != 0) {
								String linecode = Global.sline.get(i).substring(0, 1);
								if (linecode.equals("a")) {
									sourceLineA.setVisibility(View.VISIBLE);
									sourceLineA.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("b")) {
									sourceLineB.setVisibility(View.VISIBLE);
									sourceLineB.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("c")) {
									sourceLineC.setVisibility(View.VISIBLE);
									sourceLineC.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("d")) {
									sourceLineD.setVisibility(View.VISIBLE);
									sourceLineD.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("e")) {
									sourceLineE.setVisibility(View.VISIBLE);
									sourceLineE.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("f")) {
									sourceLineF.setVisibility(View.VISIBLE);
									sourceLineF.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("g")) {
									sourceLineG.setVisibility(View.VISIBLE);
									sourceLineG.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("h")) {
									sourceLineH.setVisibility(View.VISIBLE);
									sourceLineH.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("i")) {
									sourceLineI.setVisibility(View.VISIBLE);
									sourceLineI.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("j")) {
									sourceLineJ.setVisibility(View.VISIBLE);
									sourceLineJ.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("k")) {
									sourceLineK.setVisibility(View.VISIBLE);
									sourceLineK.setText(Global.shortnameMap.get(linecode));
								}
							}
						}
					}
					// The zone label appears only for a non-empty zone, and reads, for example,
					// "Zone 2".
					if (!Global.szone.equals("")) {
						szone.setVisibility(View.VISIBLE);
						szone.setText("Zone " + Global.szone);
					}
					// Choosing a station counts as dealing with the hints, so every tooltip is
					// hidden.
					dismissTooltips();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Same as the source listener but for the destination side: it uses "D", Global.dname,
		// Global.dline, Global.dzone and the dA to dK views.
		destspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int dspinnerpos, long id) {
				destLineA.setVisibility(View.GONE);
				destLineB.setVisibility(View.GONE);
				destLineC.setVisibility(View.GONE);
				destLineD.setVisibility(View.GONE);
				destLineE.setVisibility(View.GONE);
				destLineF.setVisibility(View.GONE);
				destLineG.setVisibility(View.GONE);
				destLineH.setVisibility(View.GONE);
				destLineI.setVisibility(View.GONE);
				destLineJ.setVisibility(View.GONE);
				destLineK.setVisibility(View.GONE);
				dzone.setVisibility(View.GONE);

				typeSearch.setVisibility(View.GONE);
				imm.hideSoftInputFromWindow(typeSearch.getWindowToken(), 0);

				String station = destspinner.getSelectedItem().toString();

				if (!station.equals("select")) {
					Global.spinner = "D";
					Global.dname = station;
					Global.dspinnerpos = dspinnerpos;
					try {
						db.openDataBase();
					} catch (SQLException sqle) {
						sqle.printStackTrace();
					}

					db.spinnerStationSelect();
					db.close();

					if (Global.dline != null) {
						int size = Global.dline.size();
						for (int i = 0; i < size; i++) {
							if (Global.dline.get(i).length() != 0) {
								String linecode = Global.dline.get(i).substring(0, 1);
								if (linecode.equals("a")) {
									destLineA.setVisibility(View.VISIBLE);
									destLineA.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("b")) {
									destLineB.setVisibility(View.VISIBLE);
									destLineB.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("c")) {
									destLineC.setVisibility(View.VISIBLE);
									destLineC.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("d")) {
									destLineD.setVisibility(View.VISIBLE);
									destLineD.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("e")) {
									destLineE.setVisibility(View.VISIBLE);
									destLineE.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("f")) {
									destLineF.setVisibility(View.VISIBLE);
									destLineF.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("g")) {
									destLineG.setVisibility(View.VISIBLE);
									destLineG.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("h")) {
									destLineH.setVisibility(View.VISIBLE);
									destLineH.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("i")) {
									destLineI.setVisibility(View.VISIBLE);
									destLineI.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("j")) {
									destLineJ.setVisibility(View.VISIBLE);
									destLineJ.setText(Global.shortnameMap.get(linecode));
								}
								if (linecode.equals("k")) {
									destLineK.setVisibility(View.VISIBLE);
									destLineK.setText(Global.shortnameMap.get(linecode));
								}
							}
						}
					}
					if (!Global.dzone.equals("")) {
						dzone.setVisibility(View.VISIBLE);
						dzone.setText("Zone " + Global.dzone);
					}
					dismissTooltips();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The permission request is asynchronous and its result is not handled here; nearbyStation
		// and onStart each check the permission again before using location.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 0);
		}
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// The listener only prompts the network provider for a fresh fix. It unregisters itself on
		// the first update or when the provider is disabled and never stores the location;
		// nearbyStation reads getLastKnownLocation instead.
		locLis = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (Global.log == 1)
					Log.i(this.getClass().getSimpleName(), "Inside onLocation Changed - New loc found");
				locationManager.removeUpdates(this);
			}

			@Override
			public void onProviderDisabled(String provider) {
				locationManager.removeUpdates(this);
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

		};

		sourceButton = findViewById(R.id.sourceButton);
		sourceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nearbySource();
			}
		});
		// A long press opens a map only when both coordinates of the chosen station are non-empty.
		// Returning true consumes the press, so the plain click that looks up the nearest station
		// does not fire as well.
		sourceButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!Global.slat.equals("") && !Global.slon.equals("")) {
					mapS = "geo:" + Global.slat + "," + Global.slon;
					stationMap();
				}
				return true;
			}
		});

		destinationButton = findViewById(R.id.destinationButton);
		destinationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nearbyDestination();
			}
		});
		destinationButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!Global.dlat.equals("") && !Global.dlon.equals("")) {
					mapS = "geo:" + Global.dlat + "," + Global.dlon;
					stationMap();
				}
				return true;
			}
		});

		// The radio buttons are set from the Global sort flags; onRadioButtonClicked keeps those
		// flags in step when the user changes them.
		RadioButton byStops = findViewById(R.id.byStops);
		if (Global.sortByStops.equals("Y"))
			byStops.setChecked(true);
		RadioButton byChanges = findViewById(R.id.byChanges);
		if (Global.sortByChanges.equals("Y"))
			byChanges.setChecked(true);

		// In enhanced mode these touch listeners return true for every event, so the spinner
		// dropdown never opens. On ACTION_DOWN they record the side and open the line details
		// screen instead.
		if (Global.toggleEnhStationSearch.equals("E")) {
			sourspinner.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						Global.spinner = "S";
						enhancedStationSearch();

					}
					return true;
				}
			});
			destspinner.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						Global.spinner = "D";
						enhancedStationSearch();

					}
					return true;
				}
			});

		}

		sunsetNotice();
	}

	/**
	 * The station list is reused only when the last caller was also this method. rButton fills the
	 * same list with a single line for the "Main" caller, so after it the list is cleared and
	 * reloaded. For example, the first touch after viewing line a clears and reloads the list, and
	 * a second touch finds it non-empty and skips the database.
	 */
	protected void enhancedStationSearch() {
		if (!Global.lineDetailsCallingActivity.equals("MainSpinnerTouch"))
			Global.stnlineslist.clear();
		Global.lineDetailsCallingActivity = "MainSpinnerTouch";
		Global.ascdesc = "ASC";
		if (Global.stnlineslist.size() == 0) {
			try {
				db.openDataBase();
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
			db.lineDetails();
			db.close();
		}
		startActivity(new Intent(this, LineDetails.class));
	}

	/**
	 * Reads Global.nearbystation after nearbyStation has run; an empty name means no station was
	 * found and nothing else happens. If the name is not in the adapter, the spinner does not
	 * move, but the vibration and toast still happen.
	 */
	public void nearbySource() {
		nearbyStation();
		if (!Global.nearbystation.equals("")) {
			int position = spinneradapter.getPosition(Global.nearbystation);
			if (position >= 0) {
				sourspinner.setSelection(position);
				Global.sspinnerpos = position;
			}
			if (Global.toggleVibration.equals("ON"))
				Vib.vibrate(50);
			Toast.makeText(getBaseContext(),
					String.format(this.getResources().getString(R.string.MainNearbySource), Global.nearbystation),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Mirror of nearbySource that moves the destination spinner and shows the destination toast.
	 */
	public void nearbyDestination() {
		nearbyStation();
		if (!Global.nearbystation.equals("")) {
			int position = spinneradapter.getPosition(Global.nearbystation);
			if (position >= 0) {
				destspinner.setSelection(position);
				Global.dspinnerpos = position;
			}
			if (Global.toggleVibration.equals("ON"))
				Vib.vibrate(50);
			Toast.makeText(getBaseContext(),
					String.format(this.getResources().getString(R.string.MainNearbyDest), Global.nearbystation),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The last network fix is used only when the coarse location permission is granted; a
	 * SecurityException shows a toast and leaves the stored location unchanged. With a location,
	 * its latitude and longitude go into Global before searchStationNearby runs. Without one, the
	 * not-available toast is shown.
	 */
	public void nearbyStation() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			try {
				lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (SecurityException se) {
				Toast.makeText(getBaseContext(), this.getResources().getString(R.string.permitlocation),
						Toast.LENGTH_SHORT).show();
			}
		}
		if (lastKnownLocation != null) {
			Global.lastKnownLat = lastKnownLocation.getLatitude();
			Global.lastKnownLon = lastKnownLocation.getLongitude();
			try {
				db.openDataBase();
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
			db.searchStationNearby();
			db.close();
		} else {
			Toast.makeText(getBaseContext(), this.getResources().getString(R.string.MainGeoNotAvailable),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads both current items before moving either spinner, so the second read is not affected by
	 * the first move. "select" is an adapter entry, so swapping a chosen station with the
	 * placeholder works too. Each setSelection fires that spinner's listener, which reloads its
	 * badges.
	 */
	public void swapButton(View view) {
		sourspinner = findViewById(R.id.sourceval);
		destspinner = findViewById(R.id.destinationval);

		Global.sname = destspinner.getSelectedItem().toString();
		Global.dname = sourspinner.getSelectedItem().toString();

		int position = spinneradapter.getPosition(Global.sname);

		if (position >= 0) {
			sourspinner.setSelection(position);
			Global.sspinnerpos = position;
		}
		position = spinneradapter.getPosition(Global.dname);

		if (position >= 0) {
			destspinner.setSelection(position);
			Global.dspinnerpos = position;
		}
	}

	/**
	 * In enhanced mode this opens the search screen for the source; otherwise it points the
	 * autocomplete box at the source by setting typeSour to "X" and clearing typeDest, then shows
	 * the box with the source hint.
	 */
	public void typeSource(View view) {
		dismissTooltips();
		if (Global.toggleEnhStationSearch.equals("E")) {
			Global.spinner = "S";
			enhancedStationSearch();
		} else {
			typeSour = "X";
			typeDest = "";
			typeSearch.setVisibility(View.VISIBLE);
			typeSearch.setText("");
			typeSearch.setHint(this.getResources().getString(R.string.MainTypeS));
			imm.showSoftInput(typeSearch, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Destination version of typeSource: it sets typeDest to "X" and clears typeSour.
	 */
	public void typeDestination(View view) {
		dismissTooltips();
		if (Global.toggleEnhStationSearch.equals("E")) {
			Global.spinner = "D";
			enhancedStationSearch();
		} else {
			typeSour = "";
			typeDest = "X";
			typeSearch.setText("");
			typeSearch.setHint(this.getResources().getString(R.string.MainTypeD));
			typeSearch.setVisibility(View.VISIBLE);
			imm.showSoftInput(typeSearch, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * A search starts only when Global.sstn and Global.dstn are both non-empty and neither spinner
	 * is on "select". Each search raises searchCounter; from 20 onward the review is requested on
	 * every search until a successful request resets the counter. The progress bar shown here is
	 * hidden again in onStop.
	 */
	public void searchButton(View view) {
		if (Global.toggleVibration.equals("ON"))
			Vib.vibrate(50);
		sourspinner = findViewById(R.id.sourceval);
		destspinner = findViewById(R.id.destinationval);

		String source = "";
		if (sourspinner != null)
			source = sourspinner.getSelectedItem().toString();
		String destination = "";
		if (destspinner != null)
			destination = destspinner.getSelectedItem().toString();

		if (Global.sstn.equals("") || Global.dstn.equals("") || source.equals("select")
				|| destination.equals("select")) {
			Toast.makeText(getBaseContext(), this.getResources().getString(R.string.MainSelStations),
					Toast.LENGTH_SHORT).show();
		} else {
			searchCounter++;
			if (searchCounter >= 20)
				inAppReview();
			sunsetNotice();
			pb = findViewById(R.id.progressBar);
			pb.setVisibility(View.VISIBLE);
			startActivity(new Intent(this, RouteList.class));
		}
	}

	/**
	 * Chooses one of eleven background colours from the current minute: bands are six minutes wide
	 * from 0 to 29 and five minutes wide from 30 to 59. The bands do not overlap and cover 0 to
	 * 59, so exactly one matches; for example, minute 31 falls in 30 to 34 and gives backf.
	 */
	private void setColour() {
		int min = Calendar.getInstance().get(Calendar.MINUTE);

		RelativeLayout re = findViewById(R.id.rl);
		ScrollView sv = findViewById(R.id.scrollView1);

		if (min >= 0 && min <= 5) {
			re.setBackgroundColor(getResources().getColor(R.color.backa));
			sv.setBackgroundColor(getResources().getColor(R.color.backa));
		}
		if (min >= 6 && min <= 11) {
			re.setBackgroundColor(getResources().getColor(R.color.backb));
			sv.setBackgroundColor(getResources().getColor(R.color.backb));
		}
		if (min >= 12 && min <= 17) {
			re.setBackgroundColor(getResources().getColor(R.color.backc));
			sv.setBackgroundColor(getResources().getColor(R.color.backc));
		}
		if (min >= 18 && min <= 23) {
			re.setBackgroundColor(getResources().getColor(R.color.backd));
			sv.setBackgroundColor(getResources().getColor(R.color.backd));
		}
		if (min >= 24 && min <= 29) {
			re.setBackgroundColor(getResources().getColor(R.color.backe));
			sv.setBackgroundColor(getResources().getColor(R.color.backe));
		}
		if (min >= 30 && min <= 34) {
			re.setBackgroundColor(getResources().getColor(R.color.backf));
			sv.setBackgroundColor(getResources().getColor(R.color.backf));
		}
		if (min >= 35 && min <= 39) {
			re.setBackgroundColor(getResources().getColor(R.color.backg));
			sv.setBackgroundColor(getResources().getColor(R.color.backg));
		}
		if (min >= 40 && min <= 44) {
			re.setBackgroundColor(getResources().getColor(R.color.backh));
			sv.setBackgroundColor(getResources().getColor(R.color.backh));
		}
		if (min >= 45 && min <= 49) {
			re.setBackgroundColor(getResources().getColor(R.color.backi));
			sv.setBackgroundColor(getResources().getColor(R.color.backi));
		}
		if (min >= 50 && min <= 54) {
			re.setBackgroundColor(getResources().getColor(R.color.backj));
			sv.setBackgroundColor(getResources().getColor(R.color.backj));
		}
		if (min >= 55 && min <= 59) {
			re.setBackgroundColor(getResources().getColor(R.color.backk));
			sv.setBackgroundColor(getResources().getColor(R.color.backk));
		}
	}

	/**
	 * Click handlers for the line buttons a to k: each sets the line's first branch code, such as
	 * "a1", and calls rButton.
	 */
	public void aButton(View view) {
		Global.line = "a1";
		rButton();
	}

	public void bButton(View view) {
		Global.line = "b1";
		rButton();
	}

	public void cButton(View view) {
		Global.line = "c1";
		rButton();
	}

	public void dButton(View view) {
		Global.line = "d1";
		rButton();
	}

	public void eButton(View view) {
		Global.line = "e1";
		rButton();
	}

	public void fButton(View view) {
		Global.line = "f1";
		rButton();
	}

	public void gButton(View view) {
		Global.line = "g1";
		rButton();
	}

	public void hButton(View view) {
		Global.line = "h1";
		rButton();
	}

	public void iButton(View view) {
		Global.line = "i1";
		rButton();
	}

	public void jButton(View view) {
		Global.line = "j1";
		rButton();
	}

	public void kButton(View view) {
		Global.line = "k1";
		rButton();
	}

	/**
	 * Always starts a fresh list and sets the caller to "Main", which tells enhancedStationSearch
	 * not to reuse this list. When a second branch is loaded, Global.line is left as "a2" or "g2"
	 * afterwards.
	 */
	public void rButton() {
		sunsetNotice();
		Global.stnlineslist = new ArrayList<>();
		Global.lineDetailsCallingActivity = "Main";
		Global.ascdesc = "ASC";
		try {
			db.openDataBase();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
		db.lineDetails();
		// lines a and g have a second branch whose stations are loaded as well
		if (Global.line.equals("a1")) {
			Global.line = "a2";
			db.lineDetails();
		}
		if (Global.line.equals("g1")) {
			Global.line = "g2";
			db.lineDetails();
		}
		db.close();
		if (Global.toggleVibration.equals("ON"))
			Vib.vibrate(50);
		startActivity(new Intent(this, LineDetails.class));
	}

	/**
	 * Runs on every start. It moves the spinners to the names held in Global, shows the about
	 * dialog on the first run, records the installer, registers for a network location update when
	 * possible, advances the tooltips, and sets the filter icon.
	 */
	@Override
	public void onStart() {
		super.onStart();
		searchCounter = defaultSettings.getInt("searchCounter", searchCounter);
		if (spinneradapter != null) {
			int position;
			if (!Global.sname.equals("") && !Global.sname.equals("select")) {
				position = spinneradapter.getPosition(Global.sname);
				if (position >= 0) {
					sourspinner.setSelection(position);
					Global.sspinnerpos = position;
				}
			}
			if (!Global.dname.equals("") && !Global.dname.equals("select")) {
				position = spinneradapter.getPosition(Global.dname);
				if (position >= 0) {
					destspinner.setSelection(position);
					Global.dspinnerpos = position;
				}
			}
		}

		// The flag is cleared only by the OK button; choosing terms leaves it true, so the dialog
		// appears again on the next start.
		if (defaultSettings.getBoolean("isFirstRun", true)) {
			AlertDialog.Builder adb = new AlertDialog.Builder(Main.this);
			adb.setTitle(this.getResources().getString(R.string.aboutApp));
			adb.setMessage(R.string.appinfo);
			adb.setIcon(R.mipmap.ic_launcher);
			adb.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					defaultSettings.edit().putBoolean("isFirstRun", false).commit();
					dialog.cancel();
				}
			});
			adb.setPositiveButton(this.getResources().getString(R.string.ServTitleTerms),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ni = cm.getActiveNetworkInfo();
							termsOfUsage();
						}
					});
			adb.show();
		}
		manufacturer = Build.MANUFACTURER;
		androidVers = Build.VERSION.SDK_INT;

		String packName = getApplicationInfo().packageName;

		// The installer name is replaced with "not found" when missing, so the later contains
		// checks run on a non-null string and none of them match.
		installSource = getPackageManager().getInstallerPackageName(packName);
		if (installSource == null) {
			installSource = "not found";
		}

		Global.language = Locale.getDefault().getLanguage();
		// Updates are requested only when a network is active, the permission is granted, and the
		// network provider exists and is enabled; a SecurityException is ignored.
		ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				List<String> locProviders = locationManager.getAllProviders();
				if (locProviders.contains(LocationManager.NETWORK_PROVIDER)) {
					if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						try {
							locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locLis);
						} catch (SecurityException se) {
						}
					}
				}
			}
		}
		// Each start moves the tooltip counter on by one, so one hint is shown per start.
		showTooltips();

		ImageButton iv = findViewById(R.id.filter);
		// The gear icon marks whether any lines are currently excluded by the filter screen.
		if (Global.linesExcluded != null && Global.linesExcluded.size() > 0)
			iv.setImageResource(R.drawable.geared);
		else
			iv.setImageResource(R.drawable.gear);
	}

	protected void termsOfUsage() {
		Global.webservice = "terms";
		startActivity(new Intent(Main.this, Service.class));
	}

	/**
	 * Hides the progress bar that searchButton showed, so it is gone when the user comes back from
	 * the route list.
	 */
	@Override
	public void onStop() {
		super.onStop();
		pb = findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		dismissTooltips();
	}

	@Override
	public void onResume() {
		super.onResume();
		searchCounter = defaultSettings.getInt("searchCounter", searchCounter);
	}

	/**
	 * User settings are written only while the tooltip counter is at most one past maxtips. Names
	 * are saved only when real stations are chosen, so "select" never overwrites a saved name. The
	 * counter is saved with apply, which writes in the background, while the names use commit.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (Global.tooltip <= Global.maxtips + 1) {
			try {
				db.openDataBase();
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
			db.saveUserSettings();
			db.close();
		}
		if (!Global.sname.equals("") && !Global.sname.equals("select")) {
			defaultSettings.edit().putString("sname", Global.sname).commit();
		}
		if (!Global.dname.equals("") && !Global.dname.equals("select")) {
			defaultSettings.edit().putString("dname", Global.dname).commit();
		}
		defaultSettings.edit().putInt("searchCounter", searchCounter).apply();
	}

	/**
	 * Removes the location listener so no updates arrive after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(locLis);
		if (db != null)
			db.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			Global.webservice = "settings";
			startActivity(new Intent(this, Service.class));
			return true;
		case R.id.shareApp:
			// The share text lists all store links in a fixed order. When the installer name
			// matches a store, that store's link is moved to the front; if both substrings
			// matched, the later check would win.
			String rateLink = getApplication().getPackageName();
			String gPlayLink = "Google Play Store: https://play.google.com/store/apps/details?id=" + rateLink;
			String gSamsungLink = "Samsung Galaxy Store: http://apps.samsung.com/appquery/appDetail.as?appId="
					+ rateLink;
			String gAmazonLink = "Amazon Appstore: http://www.amazon.com/gp/mas/dl/android?p=" + rateLink;
			String gAppleLink = "Apple App Store: https://apps.apple.com/app/idYOUR_APP_ID";
			String appLink = "\n\n" + gPlayLink + "\n\n" + gSamsungLink + "\n\n" + gAmazonLink + "\n\n" + gAppleLink;

			if (installSource.contains("amazon")) {
				appLink = "\n\n" + gAmazonLink + "\n\n" + gPlayLink + "\n\n" + gSamsungLink + "\n\n" + gAppleLink;
			}
			if (installSource.contains("samsung")) {
				appLink = "\n\n" + gSamsungLink + "\n\n" + gPlayLink + "\n\n" + gAmazonLink + "\n\n" + gAppleLink;
			}

			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_TEXT,
					this.getResources().getString(R.string.MainMessText) + appLink);
			share.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.app_name));
			share.setType("text/plain");
			startActivity(share);
			return true;
		case R.id.otherApps:
			// The link defaults to the market search and is replaced by each matching installer
			// check in turn, so the last match decides.
			String url = "market://search?q=pub:ExampleDeveloper";
			if (installSource.contains("amazon"))
				url = "http://www.amazon.com/gp/mas/dl/android?p=com.norlarix.hongkongmetroroutes&showAll=1";
			if (installSource.contains("nokia") || installSource.contains("opera")
					|| installSource.contains("bemobi"))
				url = "http://android.oms.apps.bemobi.com/en_gb/?vendor_id=YOUR_VENDOR_ID";
			if (installSource.contains("samsung"))
				url = "http://www.samsungapps.com/appquery/sellerProductList.as?SellerID=YOUR_SELLER_ID";
			Intent otherApps = new Intent(Intent.ACTION_VIEW);
			otherApps.setData(Uri.parse(url));
			startActivity(otherApps);
			return true;
		case R.id.aboutApp:
			AlertDialog.Builder adb = new AlertDialog.Builder(Main.this);
			adb.setTitle(this.getResources().getString(R.string.aboutApp));
			adb.setMessage(R.string.appinfo);
			adb.setIcon(R.mipmap.ic_launcher);
			adb.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			adb.setPositiveButton(this.getResources().getString(R.string.ServTitleTerms),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ni = cm.getActiveNetworkInfo();
							termsOfUsage();
						}
					});
			adb.show();
			return true;
		case R.id.contactDev:
			// The mail subject is tagged by installer in the same last-match-wins way.
			String subject = "Android - " + this.getResources().getString(R.string.app_name);
			if (installSource.contains("amazon"))
				subject = "Android Amazon - " + this.getResources().getString(R.string.app_name);
			if (installSource.contains("nokia") || installSource.contains("opera"))
				subject = "Android Nokia - " + this.getResources().getString(R.string.app_name);
			if (installSource.contains("samsung"))
				subject = "Android Samsung - " + this.getResources().getString(R.string.app_name);
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@developer.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			return true;
		case R.id.terms:
			ni = cm.getActiveNetworkInfo();
			termsOfUsage();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Keeps the two sort flags opposite to each other, "Y" on one and "N" on the other; events for
	 * a button that is not checked change nothing.
	 */
	public void onRadioButtonClicked(View view) {
		boolean checked = ((RadioButton) view).isChecked();
		switch (view.getId()) {
		case R.id.byStops:
			if (checked) {
				Global.sortByStops = "Y";
				Global.sortByChanges = "N";
			}
			break;
		case R.id.byChanges:
			if (checked) {
				Global.sortByChanges = "Y";
				Global.sortByStops = "N";
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Needs an active network; without one a toast is shown. The map opens only if some app can
	 * handle the geo URI, and otherwise nothing happens.
	 */
	public void stationMap() {
		ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			if (Global.toggleVibration.equals("ON"))
				Vib.vibrate(100);
			Intent map = new Intent(Intent.ACTION_VIEW);
			map.setData(Uri.parse(mapS));
			if (map.resolveActivity(getPackageManager()) != null) {
				startActivity(map);
			}
		} else {
			Toast.makeText(getBaseContext(), "Internet OFF, Map cannot be shown", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * While the counter is at most maxtips, each call shows one hint and then raises the counter.
	 * The six hints repeat in cycles of six, so for example 8 shows the source location hint, like
	 * 2 does. Values above 18 that are still within maxtips show nothing but still raise the
	 * counter.
	 */
	public void showTooltips() {
		if (Global.tooltip <= Global.maxtips) {
			if (Global.tooltip == 1 || Global.tooltip == 7 || Global.tooltip == 13)
				sourceTypett.setVisibility(View.VISIBLE);
			if (Global.tooltip == 2 || Global.tooltip == 8 || Global.tooltip == 14)
				sourceButtontt.setVisibility(View.VISIBLE);

			if (Global.tooltip == 3 || Global.tooltip == 9 || Global.tooltip == 15)
				destinationTypett.setVisibility(View.VISIBLE);
			if (Global.tooltip == 4 || Global.tooltip == 10 || Global.tooltip == 16)
				destinationButtontt.setVisibility(View.VISIBLE);

			if (Global.tooltip == 5 || Global.tooltip == 11 || Global.tooltip == 17)
				menutt.setVisibility(View.VISIBLE);
			if (Global.tooltip == 6 || Global.tooltip == 12 || Global.tooltip == 18)
				filtertt.setVisibility(View.VISIBLE);

			Global.tooltip++;
		}
	}

	/**
	 * Hides all six hint images at once; it is called after any station choice, when typing
	 * starts, and on stop.
	 */
	public void dismissTooltips() {
		sourceButtontt.setVisibility(View.GONE);
		sourceTypett.setVisibility(View.GONE);
		destinationButtontt.setVisibility(View.GONE);
		destinationTypett.setVisibility(View.GONE);
		menutt.setVisibility(View.GONE);
		filtertt.setVisibility(View.GONE);

	}

	/**
	 * Records "Main" as the caller before opening the filter screen.
	 */
	public void filterLines(View view) {
		Global.FilterLineCallingActivity = "Main";
		startActivity(new Intent(this, FilterLines.class));
	}

	/**
	 * The review request is asynchronous. Only a successful request resets searchCounter to 0, so
	 * after a failure the next search asks again. The completion listener of the launched flow is
	 * left empty.
	 */
	public void inAppReview() {
		ReviewManager manager = ReviewManagerFactory.create(this);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				ReviewInfo reviewInfo = task.getResult();
				searchCounter = 0;
				Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
				flow.addOnCompleteListener(shownflow -> {
				});
			}
		});
	}

	/**
	 * Shown while Global.ignoreSunset is null or empty; the ignore button sets it to "Y", which
	 * stops later calls from showing it. The yes button tries to start the companion app through
	 * its custom action with "hongkong" as the city extra, and if no app handles it, offers to
	 * open that app's store page instead.
	 */
	public void sunsetNotice() {
		if (Global.ignoreSunset == null || Global.ignoreSunset.length() == 0) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(this.getResources().getString(R.string.serviceMessageTitle));
			adb.setMessage(R.string.serviceMessage);
			adb.setIcon(R.mipmap.ic_launcher);
			adb.setNegativeButton(this.getResources().getString(R.string.ignore), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					Global.ignoreSunset = "Y";
				}
			});
			adb.setPositiveButton(this.getResources().getString(R.string.yesButton), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					try {
						Intent i = new Intent("com.norlarix.citymetro.citycall");
						i.putExtra("calledCity", "hongkong");
						startActivity(i);
					} catch (ActivityNotFoundException anfe) {
						String packName = getApplicationInfo().packageName;
						// The installer name is read again here and set to "" when missing, so the
						// contains checks below work on a non-null string.
						installSource = getPackageManager().getInstallerPackageName(packName);
						if (installSource == null) {
							installSource = "";
						}
						AlertDialog.Builder adb = new AlertDialog.Builder(Main.this);
						adb.setTitle(getResources().getString(R.string.serviceMessageTitle));
						adb.setMessage(getResources().getString(R.string.serviceMessageInstall));
						adb.setPositiveButton(getResources().getString(R.string.install),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										Intent link = new Intent(Intent.ACTION_VIEW);
										// The default market link is replaced when the installer
										// name matches a store, and the later check wins if both
										// match.
										link.setData(Uri.parse("market://details?id=com.norlarix.citymetro"));
										if (installSource.contains("amazon")) {
											link.setData(Uri.parse("amzn://apps/android?p=com.norlarix.citymetro"));
										}
										if (installSource.contains("samsung")) {
											link.setData(Uri.parse(
													"http://apps.samsung.com/appquery/appDetail.as?appId=com.norlarix.citymetro"));
										}
										// If nothing can open the store link, the exception is
										// ignored and the dialog just closes.
										try {
											startActivity(link);
										} catch (ActivityNotFoundException anfe) {
										}
									}
								});
						adb.setNegativeButton(getResources().getString(R.string.cancelButton),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
						adb.show();
					}
				}
			});
			adb.show();
		}
	}
}
