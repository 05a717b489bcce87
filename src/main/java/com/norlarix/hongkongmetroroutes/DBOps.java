/*
 * Ships a prebuilt SQLite database as an app asset, copies it into the app's database directory,
 * and answers the route planner's queries against it through the DB handle. Station lookups, line
 * listings, the nearby-station search, user settings and line inclusion each read or write that
 * database and hand results back mostly through static fields of Global. A route search first
 * fills temporary tables with candidate connections, then records direct routes (directRoute) and
 * one- or two-change routes (indirectRoute) into the temporary tables routelist and routelistdet,
 * and finally reads them back, sorted, as display rows. The expected order is createDataBase,
 * openDataBase, createEmptyRoutetables, then the query methods. searchRoutes also relies on
 * Global.sstn, sline, dstn, dline and vialist, which spinnerStationSelect and lineDetails fill.
 * Instance fields such as counter, dupCheck, fline, tline and routeLines carry state from one of
 * these calls to the next.
 */
package com.norlarix.hongkongmetroroutes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DBOps extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper; when this is higher than the version stored in the file,
     * getWritableDatabase runs onUpgrade, which replaces the file with a fresh asset copy.
     */
    private static int DB_VERSION = 1;
    /**
     * The starting value is only a default: checkDataBase, copyDataBase and openDataBase each
     * overwrite it with Context.getDatabasePath before using it.
     */
    private static String DB_PATH = "/data/data/com.norlarix.hongkongmetroroutes/databases/";
    /**
     * Used both as the asset file name and as the name of the database file, so the copied file
     * and the helper's file are the same file.
     */
    private static String DB_NAME = "hongkong3";
    /**
     * Handle opened read-write by openDataBase; every query and insert in this class goes through
     * it, so openDataBase must have run first.
     */
    private SQLiteDatabase DB;
    private final Context myContext;

    /**
     * Scratch map that searchRoutes replaces for each display row it adds to routeRows.
     */
    HashMap<String, String> map;
    /**
     * Result of searchRoutes, rebuilt on every call and returned to the caller.
     */
    ArrayList<HashMap<String, String>> routeRows;
    /**
     * Display name of the line used by the route directRoute is currently recording, in the
     * language chosen by Global.language.
     */
    String dirlinnam = "";
    /**
     * Line codes of the current source-side and destination-side line; indirectRoute swaps them
     * for interchange lines while it works and restores them before returning.
     */
    String fline = "";
    String tline = "";
    /**
     * Line code shared by the source and destination, set by searchRoutes just before it calls
     * directRoute.
     */
    String dirline = "";
    /**
     * Positions of the source and destination on dirline, read from the stations column named
     * after that line; directRoute writes them and subtracts them to get the stop count.
     */
    String sstnr = "";
    String dstnr = "";
    /**
     * Display names for the first and last leg; they start as Global.sname/dname and are replaced
     * by a via name when Global.vialist has one for that station and line.
     */
    String sname = "";
    String dname = "";
    /**
     * Key shared by a routelist row and its routelistdet rows, incremented once per recorded
     * route; searchRoutes sets it back to 0 before reading results, so it then counts displayed
     * routes.
     */
    int counter = 0;
    /**
     * Totals for the route being recorded, passed to updateRouteListHeader.
     */
    int stops = 0;
    int changes = 0;
    /**
     * Selects which interchange alternative indirectRoute uses in its special cases; searchRoutes
     * sets it from 0 up to 3 and resets it to 0 after each group of calls.
     */
    int indirectloop = 0;
    /**
     * Signatures of routes already recorded; directRoute stores the first letter of the line code,
     * indirectRoute stores a string built from line letters and station codes, and a match means
     * the route is skipped.
     */
    ArrayList<String> dupCheck = new ArrayList<String>();
    /**
     * Comma-separated line codes of the legs recorded so far for the current route, built by
     * updateRouteListDet and stored and cleared by updateRouteListHeader.
     */
    String routeLines = "";

    /**
     * Registers name and version with SQLiteOpenHelper only; no file is opened or created until
     * getWritableDatabase is called.
     */
    public DBOps(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.myContext = context;
    }

    /**
     * Left empty because the tables and data come from the copied asset file rather than from SQL
     * run here.
     */
    public void onCreate(SQLiteDatabase DB) {
    }

    /**
     * Throws away the existing file and copies the asset in again, so data written to the old
     * file, such as the userparams table, is lost on a version bump.
     */
    @Override
    public void onUpgrade(SQLiteDatabase DB, int oldVersion, int newVersion) {
        Log.i(this.getClass().getSimpleName(), "Inside OnUpgrade");
        // Deleting first means the copy below writes a fresh file rather than writing over a
        // database the helper may still describe.
        myContext.deleteDatabase(DB_NAME);

        Log.i(this.getClass().getSimpleName(), "Existing Database Deleted");
        try {
            Log.i(DBOps.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
            Log.i(this.getClass().getSimpleName(), "Copy Database Method called from onUpgrade");
            copyDataBase();
        } catch (IOException e) {
            // IOException is wrapped in an unchecked Error because onUpgrade cannot declare
            // checked exceptions; the caller gets no chance to recover.
            throw new Error("Error copying database");
        }

    }

    /**
     * Run once before openDataBase. If a readable database file exists, getWritableDatabase is
     * called only so SQLiteOpenHelper compares versions and runs onUpgrade when needed; otherwise
     * an empty file is created through the helper and then overwritten with the asset.
     */
    public void createDataBase() throws IOException {
        Log.i(this.getClass().getSimpleName(), "Check if DB already exists");

        boolean dbExist = checkDataBase();

        if (dbExist) {
            Log.i(this.getClass().getSimpleName(), "DB Already exists");
            Log.i(this.getClass().getSimpleName(), "Get Writable Database called to check if DBVERSION has increased and if DB needs copying");
            // The returned handle is not kept; only the version check and possible onUpgrade side
            // effect matter here.
            this.getWritableDatabase();
        } else {
            //By calling this method and empty database will be created into the default system path
            //of your application so we are going to be able to overwrite that database with our database.
            Log.i(this.getClass().getSimpleName(), "DB Does not Exist, to be created");
            Log.i(this.getClass().getSimpleName(), "Get Writable Database being called to create empty DB file");
            // Creating the file through the helper ensures the databases directory exists before
            // FileOutputStream opens the path.
            this.getWritableDatabase();
            // Closing releases the helper's handle on the empty file before copyDataBase writes
            // over it.
            this.close();
            try {
                Log.i(this.getClass().getSimpleName(), "Copy Database being called from createDB");
                copyDataBase();

            } catch (IOException e) {
                // Although the method declares IOException, a failed copy surfaces as an Error
                // instead.
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {
        // The path is resolved from the Context each time, so the check looks at the same file
        // copyDataBase writes.
        DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
        SQLiteDatabase checkDB = null;
        try {
            // Opening read-only throws SQLiteException when the file is missing or not a usable
            // database; the catch swallows it and leaves checkDB null, which is the "does not
            // exist" answer.
            checkDB = SQLiteDatabase.openDatabase(DB_PATH, null,
                    SQLiteDatabase.OPEN_READONLY);
            //DB exists
        } catch (SQLiteException e) {
            //Database  does not exist yet
        }
        if (checkDB != null) {
            // The handle is only a probe, so it is closed at once; the return value depends only
            // on whether opening succeeded.
            checkDB.close();
        }
        return checkDB != null;
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     */
    private void copyDataBase() throws IOException {
        Log.i(this.getClass().getSimpleName(), "Inside copyDatabase");
        //Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(DB_NAME);
        // Path to the just created empty db
        DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(DB_PATH);
        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        // Holds the byte count of the last read; read returns -1 at end of stream, which ends the
        // loop.
        int length;
        // Copies in 1024-byte chunks and writes only the bytes actually read, so a short last
        // chunk is not padded.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        //Close the streams
        myOutput.flush();
        // Output is flushed and closed before input so the whole file is on disk when
        // createDataBase or onUpgrade returns.
        myOutput.close();
        myInput.close();
        Log.i(this.getClass().getSimpleName(), "Copy Database completed");
    }

    /**
     * Opens the file directly rather than through the helper and keeps the handle in DB for all
     * later queries; call it only after createDataBase has made sure the file exists.
     */
    public void openDataBase() throws SQLException {
        Log.i(this.getClass().getSimpleName(), "Inside openDatabse DB being opened");
        DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
        DB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        Log.i(this.getClass().getSimpleName(), "DB opened");
    }

    @Override
    public synchronized void close() {
        Log.i(this.getClass().getSimpleName(), "Inside close, DB being closed");
        if (DB != null) {
            DB.close();
        }
        super.close();
        Log.i(this.getClass().getSimpleName(), "Database Closed");
    }

    /**
     * Resolves the station chosen in a spinner. Global.spinner "S" fills the source fields, "D"
     * the destination fields, and any other value looks up an empty name and stores nothing. The
     * name is matched against both the English and the zh name column.
     */
    public void spinnerStationSelect() {

        String stn = "", sname = "", lat = "", lon = "", zone = "", x = "", y = "";

        List<String> line = new ArrayList<>();

        if (Global.spinner.equals("S"))
            sname = Global.sname;

        if (Global.spinner.equals("D"))
            sname = Global.dname;

        // Calling SELECT statement
        String selectQuery = "SELECT * FROM stations where name = ?"
                + " OR namezh = ?";

        // The name is passed as a bound argument, so any quote marks in a station name do not
        // change the SQL.
        Cursor cr = DB.rawQuery(selectQuery, new String[]{String.valueOf(sname), String.valueOf(sname)});

        // If no row matches, stn, coordinates and the line list stay empty and those empty values
        // are still written to Global below.
        int linescount = 0;
        if (cr != null) {
            if (cr.moveToFirst()) {
                // Only the first matching row is used.
                stn = cr.getString(cr.getColumnIndex("stn"));
                lat = cr.getString(cr.getColumnIndex("latitude"));
                lon = cr.getString(cr.getColumnIndex("longitude"));
                zone = cr.getString(cr.getColumnIndex("zone"));
                x = cr.getString(cr.getColumnIndex("x"));
                y = cr.getString(cr.getColumnIndex("y"));
                linescount = Global.linesAll.size();
                // Each code in Global.linesAll is also a column of stations holding the station's
                // position on that line; a non-empty value means the station lies on the line. For
                // example, with linesAll [a1, c1] and a row where a1 is "4" and c1 is "", the list
                // becomes [a1] unless a1 is excluded.
                for (int i = 0; i < linescount; i++) {
                    String lin = Global.linesAll.get(i);
                    // Excluded lines are left out here, so a station served only by excluded lines
                    // ends up with an empty line list and no routes.
                    if (!cr.getString(cr.getColumnIndex(lin)).equals("")
                            && !Global.linesExcluded.contains(lin)) {
                        line.add(lin);
                    }
                }
            }
            cr.close();
        }

        // The same lookups feed either the source or the destination fields, so searchRoutes can
        // treat both ends alike.
        if (Global.spinner.equals("S")) {
            Global.sstn = stn;
            Global.sline = line;
            Global.slat = lat;
            Global.slon = lon;
            Global.szone = zone;
            Global.sx = x;
            Global.sy = y;
        }

        if (Global.spinner.equals("D")) {
            Global.dstn = stn;
            Global.dline = line;
            Global.dlat = lat;
            Global.dlon = lon;
            Global.dzone = zone;
            Global.dx = x;
            Global.dy = y;
        }
    }

    /**
     * Builds the route list between the current source and destination. It fills temporary
     * connection tables, runs directRoute for every shared line and indirectRoute for every pair
     * of different lines, then reads routelist and routelistdet back in the chosen sort order as
     * display rows of string maps.
     */
    public ArrayList<HashMap<String, String>> searchRoutes() {

        // Rebuilt on every call; the previous result list is not reused.
        routeRows = new ArrayList<HashMap<String, String>>();

        List<String> slines = new ArrayList<>();
        int sline = 0;
        List<String> dlines = new ArrayList<>();
        int dline = 0;
        // Reset per search; updateRouteListDet adds every line code used by any recorded route to
        // Global.routesLines.
        Global.routesLines = new ArrayList<>();
        Global.routesLinesExcl = new ArrayList<>();
        Global.linefiltration = new ArrayList<>();

        // Get source list of lines
        if (Global.sline != null) {
            slines = Global.sline;
            sline = slines.size();
        }

        // Get destination list of lines
        if (Global.dline != null) {
            dlines = Global.dline;
            dline = dlines.size();
        }

        // Getting list of lines to exclude
        // This turns the list text into an SQL IN list: [b1, k1] becomes ('b1','k1'). An empty
        // list gives [] and becomes ('').
        String excl = Global.linesExcluded.toString();
        if (excl == null || excl.equals(""))
            excl = "(' ')";
        else {
            excl = excl.replace("[", "('").replace("]", "')");
            // For example, "[b1, k1]" becomes "('b1, k1')", then "('b1',' k1')", and removing
            // spaces gives "('b1','k1')".
            excl = excl.replace(",", "','").replace(" ", "");
        }

        // Removes lines from source list that are in the excluded lists
        String sl = slines.toString();
        if (sl == null || sl.equals(""))
            sl = "(' ')";
        else {
            sl = sl.replace("[", "('").replace("]", "')");
            sl = sl.replace(",", "','").replace(" ", "");
        }

        // Holds every connection that leaves one of the source's lines with neither end on an
        // excluded line; indirectRoute appends more rows, and the two-change join reads from it.
        // As a temporary table it exists only on this open connection.
        String selectTempQuery = "CREATE TEMPORARY TABLE fconnections"
                + " AS SELECT * FROM connections WHERE fline in " + sl + " AND fline NOT IN " + excl
                + " AND tline NOT IN " + excl;

        DB.execSQL(selectTempQuery);

        // Removes lines from destination list that are in the excluded lists
        String dl = dlines.toString();
        if (dl == null || dl.equals(""))
            dl = "(' ')";
        else {
            dl = dl.replace("[", "('").replace("]", "')");
            dl = dl.replace(",", "','").replace(" ", "");
        }

        // Mirror of fconnections for connections that arrive on one of the destination's lines.
        String selectTempQuery1 = "CREATE TEMPORARY TABLE tconnections"
                + " AS SELECT * FROM connections WHERE tline in " + dl + " AND fline NOT IN " + excl
                + " AND tline NOT IN " + excl;

        DB.execSQL(selectTempQuery1);

        // check for direct connection
        dirline = "";

        // Every pair of equal codes gives a direct route. For example, a source on [a1, c1] and a
        // destination on [c1] set dirline to c1 and call directRoute once.
        for (int i = 0; i < sline; i++) {
            if (slines.get(i) == null || (slines.get(i).equals("")))
                continue;

            for (int j = 0; j < dline; j++) {
                if (dlines.get(j) == null || (dlines.get(j).equals("")))
                    continue;

                if (slines.get(i).equals(dlines.get(j))) {
                    dirline = slines.get(i);
                    if (Global.log == 1)
                        Log.i(this.getClass().getSimpleName(), "line: " + dirline);

                    // directRoute reads dirline and the Global station fields rather than
                    // parameters, so dirline has to be set just before the call.
                    directRoute();
                }
            }
        }

        // check for no direct connection
        for (int i = 0; i < sline; i++) {
            if (slines.get(i) == null || (slines.get(i).equals("")))
                continue;

            for (int j = 0; j < dline; j++) {
                if (dlines.get(j) == null || (dlines.get(j).equals("")))
                    continue;

                // Cleared so a pair skipped by the null or empty checks cannot leave the previous
                // pair's codes behind.
                fline = "";
                tline = "";

                if (!slines.get(i).equals(dlines.get(j))) {
                    fline = slines.get(i);
                    tline = dlines.get(j);

                    if (Global.log == 1)
                        Log.i(this.getClass().getSimpleName(),
                                "Fline: " + fline + " Tline: " + tline);

                    // Check for no indirect connection
                    // .. special handle for a1 /a2 route -> Check for td lines (d1)
                    // .. special handle for a1 /a2 route -> Check for tf lines (f1)
                    // .. special handle for g1 /g2 route -> Check for tf lines (h1)
                    indirectRoute();

                    // A pair of d1 with a1 or a2, in either direction, has four interchange
                    // alternatives in indirectRoute, so it gets three more calls with indirectloop
                    // 1, 2 and 3.
                    if (
                            (fline.equals("d1") && (tline.equals("a1") || tline.equals("a2")))
                                    || (tline.equals("d1") && (fline.equals("a1") || fline.equals("a2")))
                            ) {
                        indirectloop++;
                        indirectRoute();
                        indirectloop++;
                        indirectRoute();
                        indirectloop++;
                        indirectRoute();
                    }
                    // Reset after each group so the next special case and the next pair start
                    // again at alternative 0.
                    indirectloop = 0;

                    // f1 paired with a1 or a2 has two alternatives, so it gets one more call with
                    // indirectloop 1.
                    if (
                            (fline.equals("f1") && (tline.equals("a1") || tline.equals("a2")))
                                    || (tline.equals("f1") && (fline.equals("a1") || fline.equals("a2")))
                            ) {
                        indirectloop++;
                        indirectRoute();
                    }
                    indirectloop = 0;

                    // h1 paired with g1 or g2 has three alternatives, so it gets two more calls
                    // with indirectloop 1 and 2.
                    if (
                            (fline.equals("h1") && (tline.equals("g1") || tline.equals("g2")))
                                    || (tline.equals("h1") && (fline.equals("g1") || fline.equals("g2")))
                            ) {
                        indirectloop++;
                        indirectRoute();
                        indirectloop++;
                        indirectRoute();
                    }
                    indirectloop = 0;
                }
            }
        }

        // Header row of the display list, with localized column captions in keys 1 to 3; key rL is
        // empty because the row belongs to no route.
        map = new HashMap<String, String>();
        map.put("1", myContext.getResources().getString(R.string.sRline));
        map.put("2", myContext.getResources().getString(R.string.sRfrom));
        map.put("3", myContext.getResources().getString(R.string.sRto));
        map.put("4", "");
        map.put("5", "");
        map.put("6", "");
        map.put("rL", "");
        routeRows.add(map);
        // From here on counter numbers routes in display order, not the keys stored during the
        // search.
        counter = 0;

        String selectQuery = "";
        // If both flags are "Y", the changes ordering wins because it is assigned last.
        if (Global.sortByStops.equals("Y"))
            selectQuery = "SELECT * FROM routelist"
                    + " ORDER BY CAST(stops AS INTEGER), CAST(changes AS INTEGER)"
                    + " LIMIT " + Global.limit;

        if (Global.sortByChanges.equals("Y"))
            selectQuery = "SELECT * FROM routelist"
                    + " ORDER BY CAST(changes AS INTEGER), CAST(stops AS INTEGER)"
                    + " LIMIT " + Global.limit;

        if (Global.log == 1)
            Log.i(this.getClass().getSimpleName(),
                    "Start read Routes from Temp table");

        Cursor cr = DB.rawQuery(selectQuery, null);

        if (cr != null) {
            // Each route adds four kinds of rows: a title with its display number, one row per
            // leg, a row with changes and stops, and a blank separator. Every row carries the
            // route's line list under key rL.
            while (cr.moveToNext()) {
                counter++;
                // cnt is the key stored during the search and is used to find this route's legs;
                // it usually differs from the display number in counter.
                String cnt = cr.getString(cr.getColumnIndex("counter"));
                String cngr = cr.getString(cr.getColumnIndex("changes"));
                String stp = cr.getString(cr.getColumnIndex("stops"));
                String rl = cr.getString(cr.getColumnIndex("routeLines"));

                map = new HashMap<String, String>();
                map.put("1", "");
                map.put("2", String.format(myContext.getResources().getString(R.string.sRCounter),
                        counter));
                map.put("3", "");
                map.put("4", "");
                map.put("5", "");
                map.put("6", "");
                map.put("rL", rl);
                routeRows.add(map);

                // read list of lines for each route from temp table
                String selectQuery1 = "SELECT * FROM routelistdet WHERE counter = '"
                        + cnt + "'";

                Cursor cr2 = DB.rawQuery(selectQuery1, null);

                if (cr2 != null) {
                    while (cr2.moveToNext()) {
                        String linn = cr2.getString(cr2.getColumnIndex("linnam"));
                        String sn = cr2.getString(cr2.getColumnIndex("sname"));
                        String dn = cr2.getString(cr2.getColumnIndex("dname"));
                        String sstnr = cr2.getString(cr2.getColumnIndex("sstnr"));
                        String dstnr = cr2.getString(cr2.getColumnIndex("dstnr"));
                        String l = cr2.getString(cr2.getColumnIndex("line"));

                        map = new HashMap<String, String>();

                        // Leg row layout: 1 line name, 2 start station name, 3 end station name, 4
                        // and 5 positions on the line, 6 line code.
                        map.put("1", linn);
                        map.put("2", sn);
                        map.put("3", dn);
                        map.put("4", sstnr);
                        map.put("5", dstnr);
                        map.put("6", l);
                        map.put("rL", rl);

                        routeRows.add(map);
                    }

                    cr2.close();
                }

                //Add changes (sRChanges) / stops (sRStops)
                map = new HashMap<String, String>();
                map.put("1", "");
                map.put("2", String.format(myContext.getResources().getString(R.string.sRChanges),
                        cngr));
                map.put("3", String.format(myContext.getResources().getString(R.string.sRStops),
                        stp));
                map.put("4", "");
                map.put("5", "");
                map.put("6", "");
                map.put("rL", rl);

                routeRows.add(map);

                //Add space between individual routes
                map = new HashMap<String, String>();
                map.put("1", "");
                map.put("2", "");
                map.put("3", "");
                map.put("4", "");
                map.put("5", "");
                map.put("6", "");
                map.put("rL", rl);

                routeRows.add(map);
            }
            cr.close();
        }
        if (Global.log == 1)
            Log.i(this.getClass().getSimpleName(),
                    "End of reading Routes from Temp table");
        // Exposes how many routes were displayed, which can be fewer than were found because of
        // the LIMIT.
        Global.counter = Integer.toString(counter);

        return routeRows;
    }

    /**
     * Records routes from the source on fline to the destination on tline. Special lines and
     * branch lines first get an extra leading or trailing leg to an interchange station, and
     * fline/tline and the Global station fields are swapped for the interchange. It then records
     * one-change routes through a single connecting station and, when allowed, two-change routes
     * through a middle line. At the end every swapped value is restored.
     */
    private void indirectRoute() {
        if (Global.log == 1)
            Log.i(this.getClass().getSimpleName(), "Start Indirect Route class");

        // The originals are saved because the code below overwrites Global.sname, Global.sstn and
        // fline with interchange values; they are put back at the end so searchRoutes and later
        // calls see the real source.
        String svsname = Global.sname;
        String svssstn = Global.sstn;
        String svsfline = fline;

        // Get information for first node
        String selectQuery = "SELECT * FROM stations where stn = '"
                + Global.sstn + "'";

        // dist is the stop count of an extra leading leg; distinc becomes 1 when such a leg
        // exists, which adds one change and makes the leg row be written.
        int dist = 0;
        int distinc = 0;
        String linnam = "";
        String linenam = "";
        String sstnr = "";
        String startname = "";
        String changename = "";
        String dstnr = "";

        Cursor cr = DB.rawQuery(selectQuery, null);
        if (cr != null) {
            if (cr.moveToFirst()) {
                // Position of the source on its original line, read before fline is possibly
                // swapped; it becomes the start position of the leading leg.
                sstnr = cr.getString(cr.getColumnIndex(fline));

                // For d1 towards a1 or a2, the leading leg runs along d1 to one of four
                // interchange stations picked by indirectloop. The route then continues on c1 or
                // g1 from that station, and dstnr is the interchange's position on d1.
                if (fline.equals("d1")
                        && (tline.equals("a1") || tline.equals("a2"))
                        ) {
                    if (indirectloop == 0) {
                        startname = Global.sname;
                        if (Global.language.equals("zh")) {
                            // When Global.language is zh, the leg and station names are taken from
                            // the zh literals; otherwise the English literals are used.
                            linnam = "\u6e2f\u5cf6\u7dab";
                            changename = "\u91d1\u9418";
                        } else {
                            linnam = "Island";
                            changename = "Admiralty";
                        }
                        linenam = fline;
                        fline = "c1";
                        Global.sstn = "29";
                        dstnr = "3";
                    }

                    if (indirectloop == 1) {
                        startname = Global.sname;
                        if (Global.language.equals("zh")) {
                            linnam = "\u6e2f\u5cf6\u7dab";
                            changename = "\u4e2d\u74b0";
                        } else {
                            linnam = "Island";
                            changename = "Central";
                        }
                        linenam = fline;
                        fline = "c1";
                        Global.sstn = "28";
                        dstnr = "2";
                    }

                    if (indirectloop == 2) {
                        startname = Global.sname;
                        if (Global.language.equals("zh")) {
                            linnam = "\u6e2f\u5cf6\u7dab";
                            changename = "\u5317\u89d2";
                        } else {
                            linnam = "Island";
                            changename = "North Point";
                        }
                        linenam = fline;
                        fline = "g1";
                        Global.sstn = "46";
                        dstnr = "8";
                    }

                    if (indirectloop == 3) {
                        startname = Global.sname;
                        if (Global.language.equals("zh")) {
                            linnam = "\u6e2f\u5cf6\u7dab";
                            changename = "\u9c02\u9b5a\u6d8c";
                        } else {
                            linnam = "Island";
                            changename = "Quarry Bay";
                        }
                        linenam = fline;
                        fline = "g1";
                        Global.sstn = "47";
                        dstnr = "9";
                    }

                    // Both positions are on the original line, since sstnr came from its column
                    // and dstnr is that line's interchange position. For example, with sstnr "7"
                    // and indirectloop 0, dist = |7 - 3| = 4.
                    dist = Math.abs(Integer.parseInt(sstnr) - Integer.parseInt(dstnr));
                    distinc = 1;

                    // The interchange name now counts as the start, so the later legs of this
                    // route begin there.
                    Global.sname = changename;
                }

                // For f1 towards a1 or a2 there are two alternatives: continue on e1 or c1 from
                // the interchange station chosen by indirectloop.
                if (fline.equals("f1")
                        && (tline.equals("a1") || tline.equals("a2"))
                        ) {
                    if (indirectloop == 0) {
                        startname = Global.sname;
                        if (Global.language.equals("zh")) {
                            linnam = "\u673a\u573a\u5feb\u7ebf";
                            changename = "\u9752\u8863";
                        } else {
                            linnam = "Airport Express";
                            changename = "Tsing Yi";
                        }
                        linenam = fline;
                        fline = "e1";
                        Global.sstn = "55";
                        dstnr = "3";
                    }

                    if (indirectloop == 1) {
                        startname = Global.sname;
                        if (Global.language.equals("zh")) {
                            linnam = "\u673a\u573a\u5feb\u7ebf";
                            changename = "\u4e2d\u74b0";
                        } else {
                            linnam = "Airport Express";
                            changename = "Central";
                        }
                        linenam = fline;
                        fline = "c1";
                        Global.sstn = "28";
                        dstnr = "5";
                    }

                    dist = Math.abs(Integer.parseInt(sstnr) - Integer.parseInt(dstnr));
                    distinc = 1;

                    Global.sname = changename;
                }

                // For h1 towards g1 or g2 there are three alternatives: continue on c1 or e1 from
                // the interchange station chosen by indirectloop.
                if (fline.equals("h1")
                        && (tline.equals("g1") || tline.equals("g2"))
                        ) {
                    if (indirectloop == 0) {
                        startname = Global.sname;
                        if (Global.language.equals("zh")) {
                            linnam = "\u897f\u9435\u7dab";
                            changename = "\u7f8e\u5b5a";
                        } else {
                            linnam = "West Rail";
                            changename = "Mei Foo";
                        }
                        linenam = fline;
                        fline = "c1";
                        Global.sstn = "35";
                        dstnr = "5";
                    }

                    if (indirectloop == 1) {
                        startname = Global.sname;
                        if (Global.language.equals("zh")) {
                            linnam = "\u897f\u9435\u7dab";
                            changename = "\u5c16\u6c99\u5480";
                        } else {
                            linnam = "West Rail";
                            changename = "Tsim Sha Tsui";
                        }
                        linenam = fline;
                        fline = "c1";
                        Global.sstn = "30";
                        dstnr = "2";
                    }

                    if (indirectloop == 2) {
                        startname = Global.sname;
                        if (Global.language.equals("zh")) {
                            linnam = "\u897f\u9435\u7dab";
                            changename = "\u5357\u660c";
                        } else {
                            linnam = "West Rail";
                            changename = "Nam Cheong";
                        }
                        linenam = fline;
                        fline = "e1";
                        Global.sstn = "56";
                        dstnr = "4";
                    }

                    dist = Math.abs(Integer.parseInt(sstnr) - Integer.parseInt(dstnr));
                    distinc = 1;

                    Global.sname = changename;
                }

                // Branch lines: start from the interchange station on the connecting line
                if (fline.equals("j1")
                        && !tline.equals("e1")
                        ) {
                    startname = Global.sname;
                    if (Global.language.equals("zh")) {
                        linnam = "\u8fea\u58eb\u5c3c\u7dab";
                        changename = "\u6b23\u6fb3";
                    } else {
                        linnam = "Disneyland Resort";
                        changename = "Sunny Bay";
                    }
                    linenam = fline;
                    // On this branch the interchange is at position 1, so the leading leg's stop
                    // count is the distance from the source to 1; for example, a source at "3"
                    // gives 2 stops.
                    dist = Math.abs(Integer.parseInt(sstnr) - 1);
                    distinc = 1;

                    Global.sname = changename;

                    fline = "e1";
                    Global.sstn = "54";
                    dstnr = "1";
                }

                // Unless the destination is already on a1, an i1 source first rides to position 1
                // on i1 and then continues on a1 from station code 4.
                if (fline.equals("i1")
                        && !tline.equals("a1")
                        ) {
                    startname = Global.sname;
                    if (Global.language.equals("zh")) {
                        linnam = "\u99ac\u978d\u5c71";
                        changename = "\u5927\u570d";
                    } else {
                        linnam = "Ma On Shan";
                        changename = "Tai Wai";
                    }
                    linenam = fline;
                    dist = Math.abs(Integer.parseInt(sstnr) - 1);
                    distinc = 1;

                    Global.sname = changename;

                    fline = "a1";
                    Global.sstn = "4";
                    dstnr = "1";
                }

                // Unless the destination line is one of d1, c1, g1 or g2, a k1 source first rides
                // to position 1 on k1 and then continues on c1 from station code 29.
                if (fline.equals("k1")
                        && (
                        !tline.equals("d1")
                                && !tline.equals("c1")
                                && !tline.equals("g1")
                                && !tline.equals("g2")
                )
                        ) {
                    startname = Global.sname;
                    if (Global.language.equals("zh")) {
                        linnam = "\u5357\u6e2f\u5cf6";
                        changename = "\u91d1\u9418";
                    } else {
                        linnam = "South Island";
                        changename = "Admiralty";
                    }
                    linenam = fline;
                    dist = Math.abs(Integer.parseInt(sstnr) - 1);
                    distinc = 1;

                    Global.sname = changename;

                    fline = "c1";
                    Global.sstn = "29";
                    dstnr = "1";
                }

                // Builds the same SQL IN list as in searchRoutes, e.g. ('b1','k1').
                String excl = Global.linesExcluded.toString();
                if (excl == null || excl.equals(""))
                    excl = "(' ')";
                else {
                    excl = excl.replace("[", "('").replace("]", "')");
                    excl = excl.replace(",", "','").replace(" ", "");
                }

                // Once a leading leg has set linenam, connections leaving the new fline are added
                // to fconnections, so the two-change join below can start from the interchange
                // line.
                if (linenam != "")
                    DB.execSQL("INSERT INTO fconnections"
                            + " SELECT * FROM connections WHERE fline = '" + fline + "'" +
                            " AND fline NOT IN " + excl
                            + " AND tline NOT IN " + excl
                    );

            }

            cr.close();
        }

        // The destination side mirrors the source side: its original name, station and line are
        // saved so they can be restored at the end.
        String svtsname = Global.dname;
        String svtsstn = Global.dstn;
        String svstline = tline;

        // Get information for last node
        selectQuery = "SELECT * FROM stations where stn = '" + Global.dstn + "'";

        // tdist is the stop count of an extra trailing leg from the interchange (tchgnr) to the
        // destination (tstnr); tdistinc becomes 1 when such a leg exists.
        int tdist = 0;
        int tdistinc = 0;
        String tlinnam = "";
        String tlinenam = "";
        String tstnr = "";
        String tchgnr = "";
        String endname = "";
        String tchgname = "";

        Cursor crt = DB.rawQuery(selectQuery, null);

        if (crt != null) {
            if (crt.moveToFirst()) {
                // Position of the destination on its original line, read before tline is possibly
                // swapped.
                tstnr = crt.getString(crt.getColumnIndex(tline));

                // These checks read fline after the source-side swaps, so the order matters. For
                // example, an i1 source that was moved to a1 above can now match the d1-with-a1
                // case here.
                if (tline.equals("d1")
                        && (fline.equals("a1") || fline.equals("a2"))
                        ) {
                    if (indirectloop == 0) {
                        endname = Global.dname;
                        if (Global.language.equals("zh")) {
                            tlinnam = "\u6e2f\u5cf6";
                            tchgname = "\u91d1\u9418";
                        } else {
                            tlinnam = "Island";
                            tchgname = "Admiralty";
                        }
                        tlinenam = tline;
                        tline = "c1";
                        Global.dstn = "29";
                        tchgnr = "3";
                    }

                    if (indirectloop == 1) {
                        endname = Global.dname;
                        if (Global.language.equals("zh")) {
                            tlinnam = "\u6e2f\u5cf6";
                            tchgname = "\u4e2d\u74b0";
                        } else {
                            tlinnam = "Island";
                            tchgname = "Central";
                        }
                        tlinenam = tline;
                        tline = "c1";
                        Global.dstn = "28";
                        tchgnr = "2";
                    }

                    if (indirectloop == 2) {
                        endname = Global.dname;
                        if (Global.language.equals("zh")) {
                            tlinnam = "\u6e2f\u5cf6";
                            tchgname = "\u5317\u89d2";
                        } else {
                            tlinnam = "Island";
                            tchgname = "North Point";
                        }
                        tlinenam = tline;
                        tline = "g1";
                        Global.dstn = "46";
                        tchgnr = "8";
                    }

                    if (indirectloop == 3) {
                        endname = Global.dname;
                        if (Global.language.equals("zh")) {
                            tlinnam = "\u6e2f\u5cf6";
                            tchgname = "\u9c02\u9b5a\u6d8c";
                        } else {
                            tlinnam = "Island";
                            tchgname = "Quarry Bay";
                        }
                        tlinenam = tline;
                        tline = "g1";
                        Global.dstn = "47";
                        tchgnr = "9";
                    }

                    // Worked the same way as dist: with tstnr "6" and indirectloop 1, tdist = |2 -
                    // 6| = 4.
                    tdist = Math.abs(Integer.parseInt(tchgnr) - Integer.parseInt(tstnr));
                    tdistinc = 1;

                    // The interchange name now counts as the destination, so the earlier legs of
                    // this route end there.
                    Global.dname = tchgname;
                }

                if (tline.equals("f1")
                        && (fline.equals("a1") || fline.equals("a2"))
                        ) {
                    if (indirectloop == 0) {
                        endname = Global.dname;
                        if (Global.language.equals("zh")) {
                            tlinnam = "\u673a\u573a\u5feb\u7ebf";
                            tchgname = "\u9752\u8863";
                        } else {
                            tlinnam = "Airport Express";
                            tchgname = "Tsing Yi";
                        }
                        tlinenam = tline;
                        tline = "e1";
                        Global.dstn = "55";
                        tchgnr = "3";
                    }

                    if (indirectloop == 1) {
                        endname = Global.dname;
                        if (Global.language.equals("zh")) {
                            tlinnam = "\u673a\u573a\u5feb\u7ebf";
                            tchgname = "\u4e2d\u74b0";
                        } else {
                            tlinnam = "Airport Express";
                            tchgname = "Central";
                        }
                        tlinenam = tline;
                        tline = "c1";
                        Global.dstn = "28";
                        tchgnr = "5";
                    }

                    tdist = Math.abs(Integer.parseInt(tchgnr) - Integer.parseInt(tstnr));
                    tdistinc = 1;

                    Global.dname = tchgname;
                }

                if (tline.equals("h1")
                        && (fline.equals("g1") || fline.equals("g2"))
                        ) {
                    if (indirectloop == 0) {
                        endname = Global.dname;
                        if (Global.language.equals("zh")) {
                            tlinnam = "\u897f\u9435";
                            tchgname = "\u7f8e\u5b5a";
                        } else {
                            tlinnam = "West Rail";
                            tchgname = "Mei Foo";
                        }
                        tlinenam = tline;
                        tline = "c1";
                        Global.dstn = "35";
                        tchgnr = "5";
                    }

                    if (indirectloop == 1) {
                        endname = Global.dname;
                        if (Global.language.equals("zh")) {
                            tlinnam = "\u897f\u9435";
                            tchgname = "\u5c16\u6c99\u5480";
                        } else {
                            tlinnam = "West Rail";
                            tchgname = "Tsim Sha Tsui";
                        }
                        tlinenam = tline;
                        tline = "c1";
                        Global.dstn = "30";
                        tchgnr = "2";
                    }

                    if (indirectloop == 2) {
                        endname = Global.dname;
                        if (Global.language.equals("zh")) {
                            tlinnam = "\u897f\u9435";
                            tchgname = "\u5357\u660c";
                        } else {
                            tlinnam = "West Rail";
                            tchgname = "Nam Cheong";
                        }
                        tlinenam = tline;
                        tline = "e1";
                        Global.dstn = "56";
                        tchgnr = "4";
                    }

                    tdist = Math.abs(Integer.parseInt(tchgnr) - Integer.parseInt(tstnr));
                    tdistinc = 1;

                    Global.dname = tchgname;
                }

                // Branch lines: end at the interchange station on the connecting line
                if (tline.equals("j1")
                        && !fline.equals("e1")
                        ) {
                    endname = Global.dname;
                    if (Global.language.equals("zh")) {
                        tlinnam = "\u8fea\u58eb\u5c3c";
                        tchgname = "\u6b23\u6fb3";
                    } else {
                        tlinnam = "Disneyland Resort";
                        tchgname = "Sunny Bay";
                    }
                    tlinenam = tline;
                    tdist = Math.abs(1 - Integer.parseInt(tstnr));
                    tdistinc = 1;

                    Global.dname = tchgname;

                    tline = "e1";
                    Global.dstn = "54";
                    tchgnr = "1";
                }

                // Unless the source line is a1, an i1 destination is reached from position 1 on
                // i1, after arriving on a1 at station code 4.
                if (tline.equals("i1")
                        && !fline.equals("a1")
                        ) {
                    endname = Global.dname;
                    if (Global.language.equals("zh")) {
                        tlinnam = "\u99ac\u978d\u5c71";
                        tchgname = "\u5927\u570d";
                    } else {
                        tlinnam = "Ma On Shan";
                        tchgname = "Tai Wai";
                    }
                    tlinenam = tline;
                    tdist = Math.abs(1 - Integer.parseInt(tstnr));
                    tdistinc = 1;

                    Global.dname = tchgname;

                    tline = "a1";
                    Global.dstn = "4";
                    tchgnr = "1";
                }

                // Unless the source line is one of d1, c1, g1 or g2, a k1 destination is reached
                // from position 1 on k1, after arriving on c1 at station code 29.
                if (tline.equals("k1")
                        && (
                        !fline.equals("d1")
                                && !fline.equals("c1")
                                && !fline.equals("g1")
                                && !fline.equals("g2")
                )
                        ) {
                    endname = Global.dname;
                    if (Global.language.equals("zh")) {
                        tlinnam = "\u5357\u6e2f\u5cf6";
                        tchgname = "\u91d1\u9418";
                    } else {
                        tlinnam = "South Island";
                        tchgname = "Admiralty";
                    }
                    tlinenam = tline;
                    tdist = Math.abs(1 - Integer.parseInt(tstnr));
                    tdistinc = 1;

                    Global.dname = tchgname;

                    tline = "c1";
                    Global.dstn = "29";
                    tchgnr = "1";
                }

                String excl = Global.linesExcluded.toString();
                if (excl == null || excl.equals(""))
                    excl = "(' ')";
                else {
                    excl = excl.replace("[", "('").replace("]", "')");
                    excl = excl.replace(",", "','").replace(" ", "");
                }

                // Once a trailing leg has set tlinenam, connections arriving on the new tline are
                // added to tconnections for the two-change join.
                if (tlinenam != "")
                    DB.execSQL("INSERT INTO tconnections"
                            + " SELECT * FROM connections WHERE tline = '" + tline + "'" +
                            " AND fline NOT IN " + excl
                            + " AND tline NOT IN " + excl
                    );
            }
            crt.close();
        }

        // d1 -> i1: go via the Island line at the start and Tai Wai at the end
        if (svstline.equals("i1")
                && svsfline.equals("d1")
                ) {
            Global.sname = svsname;
            Global.dname = svtsname;

            if (indirectloop == 0) {
                startname = Global.sname;
                if (Global.language.equals("zh")) {
                    linnam = "\u6e2f\u5cf6";
                    changename = "\u91d1\u9418";
                } else {
                    linnam = "Island";
                    changename = "Admiralty";
                }
                fline = "c1";
                Global.sstn = "29";
                linenam = svsfline;
                dstnr = "3";
            }

            if (indirectloop == 1) {
                startname = Global.sname;
                if (Global.language.equals("zh")) {
                    linnam = "\u6e2f\u5cf6";
                    changename = "\u4e2d\u74b0";
                } else {
                    linnam = "Island";
                    changename = "Central";
                }
                fline = "c1";
                Global.sstn = "28";
                dstnr = "2";
                linenam = svsfline;
            }

            if (indirectloop == 2) {
                startname = Global.sname;
                if (Global.language.equals("zh")) {
                    linnam = "\u6e2f\u5cf6";
                    changename = "\u5317\u89d2";
                } else {
                    linnam = "Island";
                    changename = "North Point";
                }
                fline = "g1";
                Global.sstn = "46";
                dstnr = "8";
                linenam = svsfline;
            }

            if (indirectloop == 3) {
                startname = Global.sname;
                if (Global.language.equals("zh")) {
                    linnam = "\u6e2f\u5cf6";
                    changename = "\u9c02\u9b5a\u6d8c";
                } else {
                    linnam = "Island";
                    changename = "Quarry Bay";
                }
                fline = "g1";
                Global.sstn = "47";
                linenam = svsfline;
                dstnr = "9";
            }

            // sstnr still holds the source's d1 position read at the start, so dist is the length
            // of the d1 leg to the chosen interchange.
            dist = Math.abs(Integer.parseInt(sstnr) - Integer.parseInt(dstnr));

            Global.sname = changename;

            endname = Global.dname;
            if (Global.language.equals("zh")) {
                tlinnam = "\u99ac\u978d\u5c71";
                tchgname = "\u5927\u570d";
            } else {
                tlinnam = "Ma On Shan";
                tchgname = "Tai Wai";
            }
            // tstnr was read from the i1 column earlier, and the interchange is at position 1, so
            // tdist is the i1 leg length.
            tdist = Math.abs(1 - Integer.parseInt(tstnr));

            Global.dname = tchgname;
            tline = "a1";
            Global.dstn = "4";

            String excl = Global.linesExcluded.toString();
            if (excl == null || excl.equals(""))
                excl = "(' ')";
            else {
                excl = excl.replace("[", "('").replace("]", "')");
                excl = excl.replace(",", "','").replace(" ", "");
            }

            if (linenam != "")
                DB.execSQL("INSERT INTO fconnections"
                        + " SELECT * FROM connections WHERE fline = '" + fline + "'" +
                        " AND fline NOT IN " + excl
                        + " AND tline NOT IN " + excl
                );
            if (svstline != "")
                DB.execSQL("INSERT INTO tconnections"
                        + " SELECT * FROM connections WHERE tline = '" + tline + "'" +
                        " AND fline NOT IN " + excl
                        + " AND tline NOT IN " + excl
                );

            // Set last so the trailing leg row is labelled with the original i1 line and starts at
            // position 1, and both extra legs count as changes.
            tlinenam = svstline;
            tchgnr = "1";
            distinc = 1;
            tdistinc = 1;
        }

        // f1 -> i1: go via the Airport Express at the start and Tai Wai at the end
        if (svstline.equals("i1")
                && svsfline.equals("f1")
                ) {
            Global.sname = svsname;
            Global.dname = svtsname;

            if (indirectloop == 0) {
                startname = Global.sname;
                if (Global.language.equals("zh")) {
                    linnam = "\u673a\u573a\u5feb\u7ebf";
                    changename = "\u9752\u8863";
                } else {
                    linnam = "Airport Express";
                    changename = "Tsing Yi";
                }
                fline = "e1";
                Global.sstn = "55";
                linenam = svsfline;
                dstnr = "3";
            }

            if (indirectloop == 1) {
                startname = Global.sname;
                if (Global.language.equals("zh")) {
                    linnam = "\u673a\u573a\u5feb\u7ebf";
                    changename = "\u4e2d\u74b0";
                } else {
                    linnam = "Airport Express";
                    changename = "Central";
                }
                fline = "c1";
                Global.sstn = "28";
                linenam = svsfline;
                dstnr = "5";
            }

            dist = Math.abs(Integer.parseInt(sstnr) - Integer.parseInt(dstnr));

            Global.sname = changename;

            endname = Global.dname;
            if (Global.language.equals("zh")) {
                tlinnam = "\u99ac\u978d\u5c71";
                tchgname = "\u5927\u570d";
            } else {
                tlinnam = "Ma On Shan";
                tchgname = "Tai Wai";
            }
            tdist = Math.abs(1 - Integer.parseInt(tstnr));

            Global.dname = tchgname;
            tline = "a1";
            Global.dstn = "4";

            String excl = Global.linesExcluded.toString();
            if (excl == null || excl.equals(""))
                excl = "(' ')";
            else {
                excl = excl.replace("[", "('").replace("]", "')");
                excl = excl.replace(",", "','").replace(" ", "");
            }

            if (linenam != "")
                DB.execSQL("INSERT INTO fconnections"
                        + " SELECT * FROM connections WHERE fline = '" + fline + "'" +
                        " AND fline NOT IN " + excl
                        + " AND tline NOT IN " + excl
                );
            if (svstline != "")
                DB.execSQL("INSERT INTO tconnections"
                        + " SELECT * FROM connections WHERE tline = '" + tline + "'" +
                        " AND fline NOT IN " + excl
                        + " AND tline NOT IN " + excl
                );

            tlinenam = svstline;
            tchgnr = "1";
            distinc = 1;
            tdistinc = 1;
        }

        // One query fetches both end stations; if Global.sstn equals Global.dstn, the single row
        // fills both sides.
        selectQuery = "SELECT * FROM stations where stn = '" + Global.sstn + "'"
                + " OR stn = '" + Global.dstn + "'"
        ;

        cr = DB.rawQuery(selectQuery, null);
        String sstnin = "";
        String dstnin = "";
        // Cross positions: sfinls is the source's position on tline and dfinr the destination's
        // position on fline. They stay empty when the station is not on that line, which turns off
        // the matching "lies between" filters below.
        String sfinls = "";
        String dfinr = "";
        if (cr != null) {
            while (cr.moveToNext()) {
                String constnin = cr.getString(cr.getColumnIndex("stn"));
                if (constnin.equals(Global.sstn)) {
                    sstnin = cr.getString(cr.getColumnIndex(fline));
                    sfinls = cr.getString(cr.getColumnIndex(tline));
                }
                if (constnin.equals(Global.dstn)) {
                    dstnin = cr.getString(cr.getColumnIndex(tline));
                    dfinr = cr.getString(cr.getColumnIndex(fline));
                }
            }
            cr.close();
        }

        // get line names
        selectQuery = "SELECT * FROM lines where line = '" + fline + "'"
                + " or line = '" + tline + "'";

        cr = DB.rawQuery(selectQuery, null);
        String linesl = "";
        String linesln = "";
        if (cr != null) {
            while (cr.moveToNext()) {
                String calclin = cr.getString(cr.getColumnIndex("line"));
                if (calclin.equals(fline)) {
                    linesl = cr.getString(cr.getColumnIndex("name"));
                    if (Global.language.equals("zh")) {
                        linesl = cr.getString(cr.getColumnIndex("namezh"));
                    }
                }
                if (calclin.equals(tline)) {
                    linesln = cr.getString(cr.getColumnIndex("name"));
                    if (Global.language.equals("zh")) {
                        linesln = cr.getString(cr.getColumnIndex("namezh"));
                    }
                }

            }
            cr.close();
        }

        // Check to see if there is a one link change direct connection
        if (Global.log == 1)
            Log.i(this.getClass().getSimpleName(), "Reading One Change Connection");

        String excl = Global.linesExcluded.toString();
        if (excl == null || excl.equals(""))
            excl = "(' ')";
        else {
            excl = excl.replace("[", "('").replace("]", "')");
            excl = excl.replace(",", "','").replace(" ", "");
        }

        // Each matching connections row names a station (constn) where fline and tline meet; each
        // one is a candidate route with one change.
        selectQuery = "SELECT * FROM connections where fline = '" + fline
                + "' AND tline ='" + tline + "'"
                + " AND fline NOT IN " + excl
                + " AND tline NOT IN " + excl
        ;

        cr = DB.rawQuery(selectQuery, null);

        if (cr != null) {
            String sconstnl = "";
            String dconstnl = "";
            String constnname = "";
            while (cr.moveToNext()) {
                String constn = cr.getString(cr.getColumnIndex("constn"));

                // do not display connection if station is same as source OR destination
                if (constn.equals(Global.sstn)
                        || constn.equals(Global.dstn)
                        ) {
                    if (Global.log == 1)
                        Log.i(this.getClass().getSimpleName(), "Skipped: connection same as source/dest: " + fline + tline + constn);
                } else {

                    // get station name for connection
                    String selectStnQuery = "SELECT * FROM stations where stn = '" + constn + "'";

                    Cursor crst = DB.rawQuery(selectStnQuery, null);

                    if (crst != null) {
                        if (crst.moveToFirst()) {
                            constnname = crst.getString(crst.getColumnIndex("name"));

                            if (Global.language.equals("zh"))
                                constnname = crst.getString(crst.getColumnIndex("namezh"));

                            // Positions of the interchange on the first line (sconstnl) and on the
                            // second line (dconstnl).
                            sconstnl = crst.getString(crst.getColumnIndex(fline));
                            dconstnl = crst.getString(crst.getColumnIndex(tline));
                        }

                        crst.close();
                    }

                    // skip the connection if the destination lies between source and connection
                    if (!dfinr.equals("")) {
                        int st, fn, lk;
                        st = Integer.parseInt(sstnin);
                        fn = Integer.parseInt(dfinr);
                        lk = Integer.parseInt(sconstnl);

                        if ((fn > st && fn < lk)
                                || (fn > lk && fn < st)
                                ) {
                            if (Global.log == 1)
                                Log.i(this.getClass().getSimpleName(), "Skip: " + fline + " - " + tline);
                            continue;
                        }
                    }

                    // skip the connection if the source lies between connection and destination
                    if (!sfinls.equals("")) {
                        int st, fn, lk;
                        st = Integer.parseInt(sfinls);
                        fn = Integer.parseInt(dstnin);
                        lk = Integer.parseInt(dconstnl);

                        if ((st > fn && st < lk)
                                || (st > lk && st < fn)
                                ) {
                            if (Global.log == 1)
                                Log.i(this.getClass().getSimpleName(), "Skip: " + fline + " - " + tline);
                            continue;
                        }
                    }

                    // Equal positions mean a leg of zero stops, so the candidate is really a route
                    // with fewer changes and is skipped.
                    if (sstnin.equals(sconstnl)
                            || dstnin.equals(dconstnl)
                            ) {
                        continue;
                    }

                    // The signature uses first letters, so a1 and a2 give the same letter. For
                    // example, a1 to c1 at station 4 gives "ac4". A swapped leading or trailing
                    // leg adds its letter and station code, and a repeated signature from another
                    // alternative or line pair is dropped.
                    String dirline = fline.substring(0, 1) + tline.substring(0, 1) + constn;

                    // do not display connection if it is a duplicate
                    if (!linenam.equals("") && !startname.equals(changename))
                        dirline = linenam.substring(0, 1) + Global.sstn + dirline;
                    if (!tlinenam.equals("") && !tchgname.equals(endname))
                        dirline = dirline + tlinenam.substring(0, 1) + Global.dstn;

                    if (dupCheck.contains(dirline)) {
                        if (Global.log == 1)
                            Log.i(this.getClass().getSimpleName(), "Duplicate InDirect Route: " + fline + tline + constn);
                        continue;
                    }

                    dupCheck.add(dirline);

                    // Each accepted candidate gets a new key before its legs are written.
                    counter++;
                    changes = 0;
                    stops = 0;

                    sname = Global.sname;
                    dname = Global.dname;

                    // use via stations names for source
                    int viacontr = Global.vialist.size();
                    int foundvia = 0;
                    for (int i = 0; i < viacontr; i++) {

                        HashMap<String, String> maptemp = Global.vialist.get(i);

                        if (maptemp.get("stn").equals(Global.sstn)
                                && maptemp.get("line").equals(fline)
                                ) {
                            sname = maptemp.get("vianame");
                            foundvia++;
                        }

                        // use via stations names for destination
                        if (maptemp.get("stn").equals(Global.dstn)
                                && maptemp.get("line").equals(tline)
                                ) {
                            dname = maptemp.get("vianame");
                            foundvia++;
                        }

                        if (foundvia == 2)
                            break;
                    }

                    // The leading leg is written first so legs are stored in travel order. Because
                    // updateRouteListDet prepends, routeLines ends up reversed: legs d1, c1, a1
                    // give "a1,c1,d1,".
                    if (distinc != 0) {
                        updateRouteListDet(Integer.toString(counter), linnam, startname,
                                changename, sstnr, dstnr, linenam);
                    }

                    updateRouteListDet(Integer.toString(counter), linesl, sname,
                            constnname, sstnin, sconstnl, fline);
                    if (Global.log == 1)
                        Log.i(this.getClass().getSimpleName(), "InDir " + Integer.toString(counter)
                                + "', '" + linesl + "', '" + sname
                                + "', '" + constnname + "', '"
                                + sstnin + "', '" + sconstnl + "', '" + fline
                        );

                    // One change at the interchange plus one for each extra leg; for example, a
                    // leading leg and a trailing leg give 3.
                    changes = changes + 1 + distinc + tdistinc;

                    // use via stations names for final link
                    viacontr = Global.vialist.size();
                    // The second leg may use a via name for the interchange station on tline.
                    for (int i = 0; i < viacontr; i++) {

                        HashMap<String, String> maptemp = Global.vialist.get(i);

                        if (maptemp.get("stn").equals(constn)
                                && maptemp.get("line").equals(tline)
                                ) {
                            constnname = maptemp.get("vianame");
                            break;
                        }

                    }

                    updateRouteListDet(Integer.toString(counter), linesln, constnname,
                            dname, dconstnl, dstnin, tline);
                    if (Global.log == 1)
                        Log.i(this.getClass().getSimpleName(), "InDir " + Integer.toString(counter)
                                + "', '" + linesln + "', '" + constnname
                                + "', '" + dname + "', '"
                                + dconstnl + "', '" + dstnin + "', '" + tline
                        );

                    if (tdistinc != 0) {
                        updateRouteListDet(Integer.toString(counter), tlinnam, tchgname,
                                endname, tchgnr, tstnr, tlinenam);
                    }

                    // Sum of position differences over all legs. For example, source 2 to
                    // interchange 9 on fline, then 4 to destination 1 on tline, with no extra
                    // legs, gives 7 + 3 = 10 stops.
                    stops = Math.abs(Integer.parseInt(sstnin) - Integer.parseInt(sconstnl))
                            + Math.abs(Integer.parseInt(dconstnl) - Integer.parseInt(dstnin))
                            + dist + tdist;
                    // The header row is written after all the leg rows because it stores and
                    // clears the routeLines they built.
                    updateRouteListHeader(Integer.toString(counter), changes, stops);
                }
            }

            cr.close();
        } else
            if (Global.log == 1)
            Log.i(this.getClass().getSimpleName(), "No One Change Connection found");

        // Check to see if there is a two links change direct connection
        if (Global.limit > 20 || counter < 20) {
            if (Global.log == 1)
                Log.i(this.getClass().getSimpleName(), "Reading Two Change Connections");

            // Joins a connection from fline onto some middle line with a connection from that
            // middle line onto tline; the WHERE clause keeps only pairs that start on the current
            // fline and end on the current tline.
            selectQuery = "SELECT f.fline AS 'ffline', f.tline AS 'ftline', f.constn AS 'fconstn',"
                    + " t.fline AS 'tfline', t.tline AS 'ttline', t.constn AS 'tconstn'"
                    + " FROM fconnections AS f"
                    + " JOIN tconnections AS t ON f.tline = t.fline"
                    + " WHERE ffline = '" + fline + "' AND ttline = '" + tline + "'";

            cr = DB.rawQuery(selectQuery, null);

            if (cr != null) {
                String slin = "";
                String dlin = "";
                String scst = "";
                String slmid = "";
                String dlmid = "";
                String sfinmid = "";
                String dcst = "";
                String dfinmid = "";
                String dnam = "";

                while (cr.moveToNext()) {
                    // sl is where the route leaves fline, inline the middle line, and dl where it
                    // joins tline.
                    String sl = cr.getString(cr.getColumnIndex("fconstn"));
                    String inline = cr.getString(cr.getColumnIndex("ftline"));
                    String dl = cr.getString(cr.getColumnIndex("tconstn"));

                    // get middle line name
                    String selectStnQuery = "SELECT * FROM lines where line = '"
                            + inline + "'";

                    Cursor crl = DB.rawQuery(selectStnQuery, null);

                    if (crl != null) {
                        if (crl.moveToFirst()) {
                            dnam = crl.getString(crl.getColumnIndex("name"));

                            if (Global.language.equals("zh")) {
                                dnam = crl.getString(crl.getColumnIndex("namezh"));
                            }
                        }
                        crl.close();
                    }

                    // do not display connection if station is same as source OR
                    // destination
                    if (sl.equals(Global.sstn)
                            || sl.equals(Global.dstn)
                            || dl.equals(Global.sstn)
                            || dl.equals(Global.dstn)
                            || sl.equals(dl)
                            ) {
                        if (Global.log == 1)
                            Log.i(this.getClass().getSimpleName(), "Skipped: connection same as source/dest: "
                                    + fline + "-" + sl + "-" + inline + "-" + dl
                                    + "-" + tline);
                        continue;
                    }

                    // get station names and positions
                    selectStnQuery = "SELECT * FROM stations where stn = '"
                            + sl + "'"
                            + " OR stn = '" + dl + "'"
                            + " OR stn = '" + Global.sstn + "'"
                            + " OR stn = '" + Global.dstn + "'";

                    Cursor crs = DB.rawQuery(selectStnQuery, null);

                    if (crs != null) {
                        while (crs.moveToNext()) {
                            String constnin = crs.getString(crs
                                    .getColumnIndex("stn"));
                            if (constnin.equals(sl)) {
                                scst = crs.getString(crs.getColumnIndex("name"));

                                if (Global.language.equals("zh")) {
                                    scst = crs.getString(crs.getColumnIndex("namezh"));
                                }
                                slin = crs.getString(crs.getColumnIndex(fline));
                                slmid = crs.getString(crs.getColumnIndex(inline));
                            }
                            if (constnin.equals(dl)) {
                                dcst = crs.getString(crs.getColumnIndex("name"));

                                if (Global.language.equals("zh")) {
                                    dcst = crs.getString(crs.getColumnIndex("namezh"));
                                }

                                dlmid = crs.getString(crs.getColumnIndex(inline));
                                dlin = crs.getString(crs.getColumnIndex(tline));
                            }
                            if (constnin.equals(Global.sstn))
                                sfinmid = crs.getString(crs.getColumnIndex(inline));
                            if (constnin.equals(Global.dstn))
                                dfinmid = crs.getString(crs.getColumnIndex(inline));
                        }
                        crs.close();
                    }

                    // skip the connection if the destination lies on the first link
                    if (!dfinr.equals("")) {
                        int st, fn, lk;
                        st = Integer.parseInt(sstnin);
                        fn = Integer.parseInt(dfinr);
                        lk = Integer.parseInt(slin);

                        if ((fn > st && fn < lk)
                                || (fn > lk && fn < st)
                                ) {
                            if (Global.log == 1)
                                Log.i(this.getClass().getSimpleName(), "Skip: " + linesl + Global.sname
                                        + scst + sstnin + slin + fline);
                            continue;
                        }
                    }

                    // skip the connection if the source lies on the last link
                    if (!sfinls.equals("")) {
                        int st, fn, lk;
                        st = Integer.parseInt(sfinls);
                        fn = Integer.parseInt(dstnin);
                        lk = Integer.parseInt(dlin);

                        if ((st > fn && st < lk)
                                || (st > lk && st < fn)
                                ) {
                            if (Global.log == 1)
                                Log.i(this.getClass().getSimpleName(), "Skip: " + linesln + dcst + Global.dname
                                        + dlin + dstnin + tline);
                            continue;
                        }
                    }

                    // skip the connection if the source lies on the middle link
                    if (!sfinmid.equals("")) {
                        int st, fn, lk;
                        st = Integer.parseInt(slmid);
                        fn = Integer.parseInt(sfinmid);
                        lk = Integer.parseInt(dlmid);

                        if ((fn > st && fn < lk)
                                || (fn > lk && fn < st)
                                ) {
                            if (Global.log == 1)
                                Log.i(this.getClass().getSimpleName(), "Skip: S " + dnam + scst + dcst + slmid
                                        + dlmid + inline);
                            continue;
                        }
                    }

                    // skip the connection if the destination lies on the middle link
                    if (!dfinmid.equals("")) {
                        int st, fn, lk;
                        st = Integer.parseInt(slmid);
                        fn = Integer.parseInt(dfinmid);
                        lk = Integer.parseInt(dlmid);

                        if ((fn > st && fn < lk)
                                || (fn > lk && fn < st)
                                ) {
                            if (Global.log == 1)
                                Log.i(this.getClass().getSimpleName(), "Skip: D " + dnam + scst + dcst + slmid
                                        + dlmid + inline);
                            continue;
                        }
                    }

                    // Skips the candidate when any leg would have zero stops.
                    if (sstnin.equals(slin)
                            || slmid.equals(dlmid)
                            || dlin.equals(dstnin)
                            ) {
                        continue;
                    }

                    // For example, a1 to c1 at station 4 and c1 to k1 at station 29 give "a4c29k";
                    // extra legs are added to the signature as in the one-change case.
                    String conns = fline.substring(0, 1) + sl + inline.substring(0, 1) + dl + tline.substring(0, 1);
                    // do not display connection if it is a duplicate
                    if (!linenam.equals("") && !startname.equals(changename))
                        conns = linenam.substring(0, 1) + Global.sstn + conns;
                    if (!tlinenam.equals("") && !tchgname.equals(endname))
                        conns = conns + tlinenam.substring(0, 1) + Global.dstn;

                    if (dupCheck.contains(conns)) {
                        if (Global.log == 1)
                            Log.i(this.getClass().getSimpleName(), "Duplicate InDirect Route: " + fline + sl + inline + dl + tline);
                        continue;
                    }

                    dupCheck.add(conns);

                    counter++;
                    changes = 0;
                    stops = 0;

                    sname = Global.sname;
                    dname = Global.dname;

                    // use via stations names for source
                    int viacontr = Global.vialist.size();
                    int foundvia = 0;
                    for (int i = 0; i < viacontr; i++) {

                        HashMap<String, String> maptemp = Global.vialist.get(i);

                        if (maptemp.get("stn").equals(Global.sstn)
                                && maptemp.get("line").equals(fline)
                                ) {
                            sname = maptemp.get("vianame");
                            foundvia++;
                        }

                        // use via stations names for destination
                        if (maptemp.get("stn").equals(Global.dstn)
                                && maptemp.get("line").equals(tline)
                                ) {
                            dname = maptemp.get("vianame");
                            foundvia++;
                        }

                        if (foundvia == 2)
                            break;
                    }

                    if (distinc != 0) {
                        updateRouteListDet(Integer.toString(counter), linnam, startname,
                                changename, sstnr, dstnr, linenam);
                    }

                    updateRouteListDet(Integer.toString(counter), linesl, sname,
                            scst, sstnin, slin, fline);
                    if (Global.log == 1)
                        Log.i(this.getClass().getSimpleName(), "InDir " + Integer.toString(counter)
                                + "', '" + linesl + "', '" + sname
                                + "', '" + scst + "', '"
                                + sstnin + "', '" + slin + "', '" + fline
                        );
                    // Counts the first change plus any extra legs; the change onto tline is added
                    // after the middle leg.
                    changes = changes + 1 + distinc + tdistinc;

                    // use via stations names for middle link
                    viacontr = Global.vialist.size();
                    for (int i = 0; i < viacontr; i++) {

                        HashMap<String, String> maptemp = Global.vialist.get(i);

                        if (maptemp.get("stn").equals(sl)
                                && maptemp.get("line").equals(inline)
                                ) {
                            scst = maptemp.get("vianame");
                            break;
                        }

                    }

                    // The middle leg runs between the two interchange positions on inline.
                    updateRouteListDet(Integer.toString(counter), dnam, scst,
                            dcst, slmid, dlmid, inline);
                    if (Global.log == 1)
                        Log.i(this.getClass().getSimpleName(), "InDir " + Integer.toString(counter)
                                + "', '" + dnam + "', '" + scst
                                + "', '" + dcst + "', '"
                                + slmid + "', '" + dlmid + "', '" + inline
                        );

                    changes++;

                    // use via stations names for final link
                    viacontr = Global.vialist.size();
                    for (int i = 0; i < viacontr; i++) {

                        HashMap<String, String> maptemp = Global.vialist.get(i);

                        if (maptemp.get("stn").equals(dl)
                                && maptemp.get("line").equals(tline)
                                ) {
                            dcst = maptemp.get("vianame");
                            break;
                        }

                    }

                    updateRouteListDet(Integer.toString(counter), linesln, dcst,
                            dname, dlin, dstnin, tline);
                    if (Global.log == 1)
                        Log.i(this.getClass().getSimpleName(), "InDir " + Integer.toString(counter)
                                + "', '" + linesln + "', '" + dcst
                                + "', '" + dname + "', '"
                                + dlin + "', '" + dstnin + "', '" + tline
                        );

                    if (tdistinc != 0) {
                        updateRouteListDet(Integer.toString(counter), tlinnam, tchgname,
                                endname, tchgnr, tstnr, tlinenam);
                    }

                    // For example, positions 2 to 5, 7 to 3 and 6 to 1 give 3 + 4 + 5 = 12 stops,
                    // plus dist and tdist.
                    stops = Math.abs(Integer.parseInt(sstnin) - Integer.parseInt(slin))
                            + Math.abs(Integer.parseInt(slmid) - Integer.parseInt(dlmid))
                            + Math.abs(Integer.parseInt(dlin) - Integer.parseInt(dstnin))
                            + dist + tdist;
                    updateRouteListHeader(Integer.toString(counter), changes, stops);
                }

                cr.close();
            }
        }

        if (Global.log == 1)
            Log.i(this.getClass().getSimpleName(), "End Indirect Route class");

        // Reset variables to stay coherent.
        Global.sname = svsname;
        Global.sstn = svssstn;
        fline = svsfline;
        Global.dname = svtsname;
        Global.dstn = svtsstn;
        tline = svstline;
    }

    /**
     * Writes one leg row for the route keyed by counter. Every value is stored as quoted text,
     * which is why searchRoutes casts before sorting. The line code is also prepended to
     * routeLines and added once to Global.routesLines.
     */
    private void updateRouteListDet(String counter, String linnam, String sname, String dname,
                                    String sstnr, String dstnr, String line) {

        String query = "INSERT INTO routelistdet VALUES ('" + counter
                + "', '" + linnam + "', '" + sname
                + "', '" + dname + "', '"
                + sstnr + "', '" + dstnr + "', '" + line + "' )";

        DB.execSQL(query);

        routeLines = line + "," + routeLines;

        if (!Global.routesLines.contains(line)) {
            Global.routesLines.add(line);
        }
    }

    /**
     * Writes the summary row for a route; all of its legs must already have been written, because
     * routeLines is stored here and then cleared for the next route.
     */
    private void updateRouteListHeader(String counter, int changes, int stops) {
        DB.execSQL("INSERT INTO routelist VALUES ('" + counter
                + "', '" + changes + "', '" + stops
                + "', '" + routeLines + "' )");
        routeLines = "";
    }

    /**
     * Records the one-leg route along dirline. A route whose line letter was already recorded is
     * skipped, so a source and destination sharing a1 and a2 get only one direct route. Stops are
     * the absolute difference of the two positions and changes are 0.
     */
    private void directRoute() {

        if (Global.log == 1)
            Log.i(this.getClass().getSimpleName(), "Start Direct Route class");

        if (dupCheck.contains(dirline.substring(0, 1))) {
            if (Global.log == 1)
                Log.i(this.getClass().getSimpleName(), "Duplicate Direct Route: " + dirline);
            return;
        } else {
            dupCheck.add(dirline.substring(0, 1));
        }

        // Calling SELECT statement
        String selectQuery = "SELECT * FROM stations where stn = '" + Global.sstn + "'";

        Cursor cr = DB.rawQuery(selectQuery, null);

        if (cr != null) {
            if (cr.moveToFirst()) {
                // These assign the fields sstnr and dstnr, which are later passed to
                // updateRouteListDet and subtracted for the stop count.
                sstnr = cr.getString(cr.getColumnIndex(dirline));
            }
            cr.close();
        }

        selectQuery = "SELECT * FROM stations where stn = '" + Global.dstn + "'";

        cr = DB.rawQuery(selectQuery, null);

        if (cr != null) {
            if (cr.moveToFirst()) {
                dstnr = cr.getString(cr.getColumnIndex(dirline));
            }
            cr.close();
        }

        counter++;

        // get line name
        selectQuery = "SELECT name, namezh FROM lines where line = '" + dirline + "'";

        cr = DB.rawQuery(selectQuery, null);

        if (cr != null) {
            if (cr.moveToFirst()) {
                dirlinnam = cr.getString(cr.getColumnIndex("name"));

                if (Global.language.equals("zh")) {
                    dirlinnam = cr.getString(cr.getColumnIndex("namezh"));
                }
            }
            cr.close();
        }

        sname = Global.sname;
        dname = Global.dname;

        // use via stations names
        int viacontr = Global.vialist.size();
        int foundvia = 0;
        for (int i = 0; i < viacontr; i++) {
            HashMap<String, String> maptemp = Global.vialist.get(i);

            if (maptemp.get("stn").equals(Global.sstn)
                    && maptemp.get("line").equals(dirline)
                    ) {
                sname = maptemp.get("vianame");
                foundvia++;
            }

            if (maptemp.get("stn").equals(Global.dstn)
                    && maptemp.get("line").equals(dirline)
                    ) {
                dname = maptemp.get("vianame");
                foundvia++;
            }

            if (foundvia == 2)
                break;
        }

        updateRouteListDet(Integer.toString(counter), dirlinnam, sname,
                dname, sstnr, dstnr, dirline);

        if (Global.log == 1)
            Log.i(this.getClass().getSimpleName(), "Dir " + Integer.toString(counter)
                    + "', '" + dirlinnam + "', '" + sname
                    + "', '" + dname + "', '"
                    + sstnr + "', '" + dstnr + "', '" + dirline + "' )"
            );

        changes = 0;
        // For example, positions "12" and "5" give 7 stops.
        stops = Math.abs(Integer.parseInt(sstnr) - Integer.parseInt(dstnr));
        updateRouteListHeader(Integer.toString(counter), changes, stops);

        if (Global.log == 1)
            Log.i(this.getClass().getSimpleName(), "End Direct Route class");
    }

    /**
     * Fills Global display lists depending on Global.lineDetailsCallingActivity. "Main" and
     * "RouteList" add a line header and that line's stations, the latter limited to a range.
     * "MainSpinnerTouch" or "" reload the spinner's live stations. Every call rebuilds
     * Global.vialist.
     */
    public void lineDetails() {
        Global.linemap = new HashMap<String, String>();

        if (Global.lineDetailsCallingActivity.equals("Main")
                || Global.lineDetailsCallingActivity.equals("RouteList")
                ) {
            // Calling SELECT statement
            String selectQuery = "SELECT a.line AS 'line',"
                    + " a.name AS 'linename', a.namezh AS 'linenamezh',"
                    + " a.shortname AS 'lineshortname',"
                    + " a.branfrom AS 'branfrom', b.name AS 'branfromname', b.namezh AS 'branfromnamezh', "
                    + " a.branto AS 'branto', c.name AS 'brantoname', c.namezh AS 'brantonamezh'"
                    + " FROM lines AS a"
                    + " INNER JOIN stations AS b ON b.stn = a.branfrom"
                    + " INNER JOIN stations AS c ON c.stn = a.branto"
                    + " WHERE a.line = '" + Global.line + "'";

            Cursor cr = DB.rawQuery(selectQuery, null);

            String linenam = "", stationname1 = "", stationname2 = "";

            if (cr != null) {
                if (cr.moveToFirst()) {
                    linenam = cr.getString(cr.getColumnIndex("linename"));
                    stationname1 = cr.getString(cr.getColumnIndex("branfromname"));
                    stationname2 = cr.getString(cr.getColumnIndex("brantoname"));

                    if (Global.language.equals("zh")) {
                        linenam = cr.getString(cr.getColumnIndex("linenamezh"));
                        stationname1 = cr.getString(cr.getColumnIndex("branfromnamezh"));
                        stationname2 = cr.getString(cr.getColumnIndex("brantonamezh"));
                    }
                }
                cr.close();
            }

            String linecode = linenam + " " + myContext.getResources().getString(R.string.sRline)
                    + " (" + stationname1 + " -> " + stationname2 + ")";

            // Any non-empty value other than "ASC" shows the two end stations in reverse order,
            // matching the descending station list.
            if (!Global.ascdesc.equals("ASC")
                    && !Global.ascdesc.equals("")
                    )
                linecode = linenam + " " + myContext.getResources().getString(R.string.sRline)
                        + " (" + stationname2 + " -> " + stationname1 + ")";

            Global.linenam = linenam + " " + myContext.getResources().getString(R.string.sRline);

            Global.linemap.put("name", linecode);
            Global.linemap.put("lat", "");
            Global.linemap.put("lon", "");

            // Global.stnlineslist is only appended to here, so the header row is followed by the
            // station rows added below.
            Global.stnlineslist.add(Global.linemap);
        }

        // Rebuilt from viastn: each entry maps a station and line to the name of its via station,
        // which the route methods and the filter below use.
        Global.vialist = new ArrayList<HashMap<String, String>>();

        String viaselectQuery = "SELECT a.stn, a.line, a.viastn,"
                + " b.name AS 'vianame', b.namezh AS 'vianamezh'"
                + " FROM viastn AS a"
                + " JOIN stations AS b ON b.stn = a.viastn";

        Cursor viacr = DB.rawQuery(viaselectQuery, null);

        if (viacr != null) {
            while (viacr.moveToNext()) {
                HashMap<String, String> map = new HashMap<String, String>();

                map.put("stn", viacr.getString(viacr.getColumnIndex("stn")));
                map.put("line", viacr.getString(viacr.getColumnIndex("line")));
                map.put("vianame", viacr.getString(viacr.getColumnIndex("vianame")));

                if (Global.language.equals("zh")) {
                    map.put("vianame", viacr.getString(viacr.getColumnIndex("vianamezh")));
                }

                Global.vialist.add(map);
            }

            viacr.close();
        }

        // Calling SELECT statement
        String selectQuery = "SELECT * FROM stations";

        // Stations on Global.line have a non-empty position in that column; the CAST orders them
        // numerically along the line.
        if (Global.lineDetailsCallingActivity.equals("Main"))
            selectQuery = "SELECT * FROM stations where " + Global.line + " <> ''"
                    + "  ORDER BY CAST(" + Global.line + " AS INTEGER) ";

        // Keeps positions from Global.stnrf to Global.stnrt inclusive, in the order given by
        // Global.ascdesc.
        if (Global.lineDetailsCallingActivity.equals("RouteList"))
            selectQuery = "SELECT * FROM stations WHERE " + Global.line + " <> '' AND "
                    + "CAST(" + Global.line + " AS INTEGER) >= " + Global.stnrf + " AND "
                    + "CAST(" + Global.line + " AS INTEGER) <= " + Global.stnrt
                    + " ORDER BY CAST(" + Global.line + " AS INTEGER) " + Global.ascdesc;

        if (Global.lineDetailsCallingActivity.equals("MainSpinnerTouch")
                || Global.lineDetailsCallingActivity.equals("")
                ) {
            if (Global.language.equals("zh"))
                selectQuery = "SELECT * FROM stations where live = 'Y' order by namezh";
            else
                selectQuery = "SELECT * FROM stations where live = 'Y' order by name";

            // The spinner list is reset with the placeholder "select" as its first entry.
            Global.stations.clear();
            Global.stations.add("select");
        }

        Cursor cr = DB.rawQuery(selectQuery, null);

        if (cr != null) {
            // The label lets a via-station match found in the inner loop skip the whole station
            // row.
            post:
            while (cr.moveToNext()) {
                Global.linemap = new HashMap<String, String>();
                String name = cr.getString(cr.getColumnIndex("name"));

                if (Global.language.equals("zh"))
                    name = cr.getString(cr.getColumnIndex("namezh"));

                String constn = cr.getString(cr.getColumnIndex("stn"));

                if (Global.lineDetailsCallingActivity.equals("Main")
                        || Global.lineDetailsCallingActivity.equals("RouteList")
                        ) {
                    // In line views, a station registered as a via station for this line is left
                    // out.
                    int viacontr = Global.vialist.size();
                    String found = "";
                    for (int i = 0; i < viacontr; i++) {
                        HashMap<String, String> maptemp = Global.vialist.get(i);

                        String cstn = maptemp.get("stn");
                        String cl = maptemp.get("line");

                        if (cstn.equals(constn)
                                && cl.equals(Global.line)
                                ) {
                            found = "Y";
                            break;
                        }
                    }

                    if (found.equals("Y"))
                        continue post;
                }

                Global.linemap.put("stn", constn);
                Global.linemap.put("name", name);

                int contr = Global.linesAll.size();
                List<String> linecodeG = new ArrayList<>();
                String linefiltration = "";
                // linecodeG gets the first letter of each line serving the station; linefiltration
                // becomes "Y" if at least one of those lines is not excluded. For example, a
                // station on a1 and i1 with i1 excluded gives [a, i] and "Y".
                for (int i = 0; i < contr; i++) {
                    String line = Global.linesAll.get(i);
                    String calclin = cr.getString(cr.getColumnIndex(line));
                    if (!calclin.equals("")) {
                        linecodeG.add(line.substring(0, 1));

                        if (!Global.linesExcluded.contains(line))
                            linefiltration = "Y";
                    }
                }

                // Keys A to K each hold the padded short name of a line letter serving the
                // station, or "", using the letter-keyed Global.shortnameMap that
                // fetchLineInclusion fills.
                if (linecodeG.contains("a"))
                    Global.linemap.put("A", " " + Global.shortnameMap.get("a")
                            + " ");
                else
                    Global.linemap.put("A", "");
                if (linecodeG.contains("b"))
                    Global.linemap.put("B", " " + Global.shortnameMap.get("b")
                            + " ");
                else
                    Global.linemap.put("B", "");
                if (linecodeG.contains("c"))
                    Global.linemap.put("C", " " + Global.shortnameMap.get("c")
                            + " ");
                else
                    Global.linemap.put("C", "");
                if (linecodeG.contains("d"))
                    Global.linemap.put("D", " " + Global.shortnameMap.get("d")
                            + " ");
                else
                    Global.linemap.put("D", "");
                if (linecodeG.contains("e"))
                    Global.linemap.put("E", " " + Global.shortnameMap.get("e")
                            + " ");
                else
                    Global.linemap.put("E", "");
                if (linecodeG.contains("f"))
                    Global.linemap.put("F", " " + Global.shortnameMap.get("f")
                            + " ");
                else
                    Global.linemap.put("F", "");
                if (linecodeG.contains("g"))
                    Global.linemap.put("G", " " + Global.shortnameMap.get("g")
                            + " ");
                else
                    Global.linemap.put("G", "");
                if (linecodeG.contains("h"))
                    Global.linemap.put("H", " " + Global.shortnameMap.get("h")
                            + " ");
                else
                    Global.linemap.put("H", "");
                if (linecodeG.contains("i"))
                    Global.linemap.put("I", " " + Global.shortnameMap.get("i")
                            + " ");
                else
                    Global.linemap.put("I", "");
                if (linecodeG.contains("j"))
                    Global.linemap.put("J", " " + Global.shortnameMap.get("j")
                            + " ");
                else
                    Global.linemap.put("J", "");
                if (linecodeG.contains("k"))
                    Global.linemap.put("K", " " + Global.shortnameMap.get("k")
                            + " ");
                else
                    Global.linemap.put("K", "");

                Global.linemap.put("lat", cr.getString(cr.getColumnIndex("latitude")));
                Global.linemap.put("lon", cr.getString(cr.getColumnIndex("longitude")));
                Global.linemap.put("xcoord", cr.getString(cr.getColumnIndex("x")));
                Global.linemap.put("ycoord", cr.getString(cr.getColumnIndex("y")));
                Global.linemap.put("live", cr.getString(cr.getColumnIndex("live")));

                if (Global.lineDetailsCallingActivity.equals("RouteList")
                        || Global.lineDetailsCallingActivity.equals("Main")
                        )
                    Global.stnlineslist.add(Global.linemap);

                // In spinner mode, only stations on at least one included line are shown and
                // offered as choices.
                if ((Global.lineDetailsCallingActivity.equals("MainSpinnerTouch")
                        || Global.lineDetailsCallingActivity.equals(""))
                        && linefiltration.equals("Y")
                        ) {
                    Global.stnlineslist.add(Global.linemap);
                    Global.stations.add(name);
                }
            }

            // A blank row is added after the station rows.
            Global.linemap = new HashMap<String, String>();
            Global.linemap.put("name", "");
            Global.linemap.put("lat", "");
            Global.linemap.put("lon", "");

            Global.stnlineslist.add(Global.linemap);

            cr.close();
        }
    }

    /**
     * Stores the live station closest to Global.lastKnownLat/Lon in Global.nearbystation. Only
     * stations whose display name is in Global.stations are considered, so the spinner list must
     * already be loaded; with no candidates, the old value is kept.
     */
    public void searchStationNearby() {
        DB.execSQL("CREATE TEMPORARY TABLE nearstation (name,diffsum)");

        // Calling SELECT statement
        String selectStnQuery = "SELECT * FROM stations where live = 'Y'";

        Cursor crs = DB.rawQuery(selectStnQuery, null);

        if (crs != null) {
            if (crs.moveToFirst()) {

                do {
                    String sname = crs.getString(crs.getColumnIndex("name"));

                    if (Global.language.equals("zh"))
                        sname = crs.getString(crs.getColumnIndex("namezh"));

                    if (Global.stations.contains(sname)) {
                        double lat = crs.getDouble(crs.getColumnIndex("latitude"));
                        double lon = crs.getDouble(crs.getColumnIndex("longitude"));

                        // Nearness is the sum of absolute latitude and longitude differences in
                        // degrees, not a distance; for example, differences of 0.01 and 0.02 give
                        // 0.03.
                        double diff = Math.abs(lat - Global.lastKnownLat)
                                + Math.abs(lon - Global.lastKnownLon);

                        String query = "INSERT into nearstation(name,diffsum) VALUES(?,?)";
                        // Name and score are bound as arguments, so quote marks in a station name
                        // do not affect the SQL.
                        DB.execSQL(query, new Object[]{sname, diff});
                    }
                } while (crs.moveToNext());

            }
            crs.close();
        }

        // Ascending diffsum puts the nearest station first, and only that first row is read.
        String query = "SELECT * FROM nearstation ORDER by diffsum";

        Cursor cr = DB.rawQuery(query, null);

        if (cr != null) {
            if (cr.moveToFirst()) {

                Global.nearbystation = cr.getString(cr.getColumnIndex("name"));

            }
            cr.close();
        }

    }

    //Creates Empty temp tables for storing Route details that need to be displayed to the user
    public void createEmptyRoutetables() {
        // Columns are declared without types, so values inserted as quoted strings stay text;
        // searchRoutes casts stops and changes for numeric sorting.
        DB.execSQL("CREATE TEMPORARY TABLE routelist (counter, changes, stops, routeLines)");
        DB.execSQL("CREATE TEMPORARY TABLE routelistdet (counter, linnam, sname, dname, sstnr, dstnr, line)");
    }

    /**
     * Each setting has a fixed row id from 10 to 14; INSERT OR REPLACE overwrites the row with the
     * same primary key, so the table keeps one value per setting.
     */
    public void saveUserSettings() {
        // create table to store user parameters
        DB.execSQL("CREATE TABLE IF NOT EXISTS userparams (_id INTEGER PRIMARY KEY, value)");

        DB.execSQL("INSERT OR REPLACE INTO userparams VALUES (10,'"
                + Global.toggleVibration + "')"
        );

        DB.execSQL("INSERT OR REPLACE INTO userparams VALUES (11,'"
                + Global.toggleToast + "')"
        );

        DB.execSQL("INSERT OR REPLACE INTO userparams VALUES (12,'"
                + Global.langset + "')"
        );

        DB.execSQL("INSERT OR REPLACE INTO userparams VALUES (13,'"
                + Global.tooltip + "')"
        );

        DB.execSQL("INSERT OR REPLACE INTO userparams VALUES (14,'"
                + Global.toggleEnhStationSearch + "')"
        );

    }

    /**
     * Reads back the rows saveUserSettings wrote; if the table is empty, the Global defaults stay
     * unchanged, and ids other than 10 to 14 are ignored.
     */
    public void getUserSettings() {
        // create table to store user parameters
        DB.execSQL("CREATE TABLE IF NOT EXISTS userparams (_id INTEGER PRIMARY KEY, value)");

        String query = "SELECT * FROM userparams";

        Cursor cr = DB.rawQuery(query, null);

        if (cr != null) {
            if (cr.moveToFirst()) {

                do {
                    int id = cr.getInt(cr.getColumnIndex("_id"));
                    if (id == 10)
                        Global.toggleVibration = cr.getString(cr.getColumnIndex("value"));

                    if (id == 11)
                        Global.toggleToast = cr.getString(cr.getColumnIndex("value"));

                    if (id == 12)
                        Global.langset = cr.getString(cr.getColumnIndex("value"));

                    if (id == 13) {
                        String valtxt = cr.getString(cr.getColumnIndex("value"));
                        // The tooltip setting is parsed as an integer only when it is non-empty;
                        // an empty value keeps the current Global.tooltip.
                        if (valtxt != null && !valtxt.equals(""))
                            Global.tooltip = Integer.parseInt(valtxt);
                    }

                    if (id == 14)
                        Global.toggleEnhStationSearch = cr.getString(cr.getColumnIndex("value"));

                } while (cr.moveToNext());
            }

            cr.close();
        }

    }

    /**
     * Returns one entry per line letter, for example a1 and a2 give one entry "A". The entry takes
     * the name of the first row with that letter in the order the lines query returns them.
     */
    public ArrayList<HashMap<String, String>> fetchLines() {
        HashMap<String, String> standardlinelist;
        ArrayList<HashMap<String, String>> linelist =
                new ArrayList<HashMap<String, String>>();

        List<String> linesgl = new ArrayList<>();

        // Calling SELECT statement
        String selectQuery = "SELECT * from lines";

        Cursor cr = DB.rawQuery(selectQuery, null);

        if (cr != null) {
            while (cr.moveToNext()) {

                String lincode = cr.getString(cr.getColumnIndex("line"));

                String linname = cr.getString(cr.getColumnIndex("name"));

                if (Global.language.equals("zh")) {
                    linname = cr.getString(cr.getColumnIndex("namezh"));
                }

                lincode = lincode.substring(0, 1);

                if (!linesgl.contains(lincode)) {
                    standardlinelist = new HashMap<String, String>();

                    // Upper-casing with a fixed locale keeps letters like "i" from being mapped to
                    // a different letter under some device locales.
                    standardlinelist.put("lincode", lincode.toUpperCase(Locale.UK));
                    standardlinelist.put("name", linname);
                    linelist.add(standardlinelist);

                    linesgl.add(lincode);
                }

            }

            cr.close();
        }

        return linelist;
    }

    /**
     * Builds Global.lineinclusion for the settings screen, appends each line code to
     * Global.linesAll, and makes Global.linesExcluded match each line's include flag. The inner
     * joins leave out any line whose branfrom or branto code is missing from stations.
     */
    public void fetchLineInclusion() {
        HashMap<String, String> standardlineinclusionlist;
        ArrayList<HashMap<String, String>> lineinclusionlist =
                new ArrayList<HashMap<String, String>>();

        // Calling SELECT statement
        String selectQuery = "SELECT a.line AS 'line',"
                + " a.name AS 'linename', a.namezh AS 'linenamezh',"
                + " a.shortname AS 'lineshortname',"
                + " a.branfrom AS 'branfrom', b.name AS 'branfromname', b.namezh AS 'branfromnamezh', "
                + " a.branto AS 'branto', c.name AS 'brantoname', c.namezh AS 'brantonamezh',"
                + " a.include AS 'include' FROM lines AS a "
                + " INNER JOIN stations AS b ON b.stn = a.branfrom"
                + " INNER JOIN stations AS c ON c.stn = a.branto";

        Cursor cr = DB.rawQuery(selectQuery, null);

        if (cr != null) {
            while (cr.moveToNext()) {
                String fileline = cr.getString(cr.getColumnIndex("line"));
                String filelinename = cr.getString(cr.getColumnIndex("linename"));
                String filestname1 = cr.getString(cr.getColumnIndex("branfromname"));
                String filestname2 = cr.getString(cr.getColumnIndex("brantoname"));
                String fileinclude = cr.getString(cr.getColumnIndex("include"));
                String filelineshortname = cr.getString(cr.getColumnIndex("lineshortname"));

                if (Global.language.equals("zh")) {
                    filelinename = cr.getString(cr.getColumnIndex("linenamezh"));
                    filestname1 = cr.getString(cr.getColumnIndex("branfromnamezh"));
                    filestname2 = cr.getString(cr.getColumnIndex("brantonamezh"));
                }

                standardlineinclusionlist = new HashMap<String, String>();

                standardlineinclusionlist.put("line", fileline);
                standardlineinclusionlist.put("linename", filelinename);
                standardlineinclusionlist.put("branch", filestname1 + " -> " + filestname2);
                standardlineinclusionlist.put("include", fileinclude);
                // "changed" starts empty; updateLineInclusion writes back only entries whose flag
                // was set to "Y".
                standardlineinclusionlist.put("changed", "");
                lineinclusionlist.add(standardlineinclusionlist);

                Global.linesAll.add(fileline);

                // Keyed by first letter, so with several lines sharing a letter, the short name of
                // the last row read wins.
                Global.shortnameMap.put(fileline.substring(0, 1), filelineshortname);

                // "OFF" adds the line to the exclusion list and "ON" removes it; any other value
                // leaves the list as it was.
                if (fileinclude.equals("OFF")
                        && !Global.linesExcluded.contains(fileline))
                    Global.linesExcluded.add(fileline);

                if (fileinclude.equals("ON")
                        && Global.linesExcluded.contains(fileline))
                    Global.linesExcluded.remove(fileline);
            }

            cr.close();
        }

        Global.lineinclusion = lineinclusionlist;
    }

    /**
     * Writes the include value of each entry flagged "Y" back to the lines table, then clears the
     * flag so a later call does not write it again.
     */
    public void updateLineInclusion() {

        if (Global.lineinclusion != null
                && Global.lineinclusion.size() > 0
                ) {
            int contr = Global.lineinclusion.size();
            for (int i = 0; i < contr; i++) {

                HashMap<String, String> maptemp = Global.lineinclusion.get(i);
                if (maptemp.get("changed").equals("Y")) {
                    String updline = maptemp.get("line");
                    String include = maptemp.get("include");
                    DB.execSQL("UPDATE lines SET include = '" + include
                            + "' WHERE line = '" + updline
                            + "'");

                    maptemp.put("changed", "");
                }
            }
        }
    }
}
