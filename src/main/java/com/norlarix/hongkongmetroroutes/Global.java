/*
 * Holds the state the screens share as public static fields with no methods. A value one screen
 * sets, such as the chosen line, the station range or the calling screen, is what the next screen
 * reads when it is created. Fields keep their values for the life of the process.
 */
package com.norlarix.hongkongmetroroutes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The static state that every screen reads and writes.
 */
public class Global {

	// chosen start (s) and end (d) stations, as spinnerStationSelect fills them
	public static String sname = "", sstn = "", slat = "", slon = "", szone = "", sx = "", sy = "";
	public static String dname = "", dstn = "", dlat = "", dlon = "", dzone = "", dx = "", dy = "";
	public static List<String> sline, dline;
	public static int sspinnerpos, dspinnerpos;
	/**
	 * "S" or "D": which of Main's spinners the LineDetails picker fills.
	 */
	public static String spinner = "";

	// user settings, stored in userparams
	public static String langset = "Default";
	public static String toggleVibration = "ON";
	public static String toggleToast = "ON";
	/**
	 * "E" when the enhanced station search is on, else empty, as Service writes it.
	 */
	public static String toggleEnhStationSearch = "";
	public static int tooltip = 1;
	public static int maxtips = 20;
	public static String language = "";

	// search
	public static String sortByStops = "Y";
	public static String sortByChanges = "N";
	public static int limit = 20;
	public static String counter = "";
	public static List<String> routesLines, routesLinesExcl;
	public static ArrayList<HashMap<String, String>> linefiltration;

	// lines and stations
	public static List<String> stations = new ArrayList<>();
	public static List<String> linesAll = new ArrayList<>();
	public static List<String> linesExcluded = new ArrayList<>();
	public static HashMap<String, String> shortnameMap = new HashMap<>();
	public static ArrayList<HashMap<String, String>> lineinclusion, linenames;
	public static ArrayList<HashMap<String, String>> stnlineslist = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> vialist = new ArrayList<HashMap<String, String>>();
	public static HashMap<String, String> linemap, stationMap;
	public static String line = "", linenam = "", ascdesc = "", station = "";
	/**
	 * The lower and the higher station number of the leg RouteList opened; ascdesc keeps its
	 * direction.
	 */
	public static int stnrf, stnrt;

	// nearest station
	public static double lastKnownLat, lastKnownLon;
	public static String nearbystation = "";

	// which screen called, and in which mode
	public static String lineDetailsCallingActivity = "";
	public static String SpAdapterCallingActivity = "";
	public static String FilterLineCallingActivity = "";
	public static String webservice = "";

	public static String toastFilterOnce = "";
	public static String ignoreSunset;
	public static int log = 0;
}
