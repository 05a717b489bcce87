package com.norlarix.hongkongmetroroutes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Starts each test as a fresh start of the app: Global at its start values, and helpers to drive
 * the screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static final Map<Field, Object> START = new HashMap<>();

	static {
		for (Field f : Global.class.getDeclaredFields())
			if (Modifier.isStatic(f.getModifiers()))
				try {
					START.put(f, f.get(null));
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
	}

	Application app;
	private final ArrayList<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void freshApp() throws Exception {
		resetGlobal();
		Locale.setDefault(Locale.ENGLISH);
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		app = RuntimeEnvironment.getApplication();
		// the app's files outlive a test here; a new install starts without them
		app.deleteDatabase("hongkong3");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Closes every screen and starts a new process: the database and preferences stay. */
	void restartApp() throws Exception {
		closeScreens();
		resetGlobal();
	}

	/** The app's static state as a new process has it. */
	static void resetGlobal() throws Exception {
		for (Map.Entry<Field, Object> e : START.entrySet()) {
			Object v = e.getValue();
			if (v instanceof ArrayList)
				v = new ArrayList<>();
			if (v instanceof HashMap)
				v = new HashMap<>();
			e.getKey().set(null, v);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates a screen as the system does; it is closed at the end of the test. */
	<T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		idle();
		return controller;
	}

	@After
	public void closeScreens() {
		for (ActivityController<?> screen : screens)
			if (!screen.get().isDestroyed())
				screen.pause().stop().destroy();
	}

	Main startMain() {
		return open(Main.class, null).get();
	}

	/** Chooses a station in one of Main's spinners, as a tap in its list does. */
	static void choose(Main main, int spinnerId, String station) {
		Spinner spinner = main.findViewById(spinnerId);
		spinner.setSelection(main.spinneradapter.getPosition(station));
		idle();
	}

	/** Chooses both stations on a new Main and presses Search. */
	RouteList search(String from, String to) {
		Main main = startMain();
		choose(main, R.id.sourceval, from);
		choose(main, R.id.destinationval, to);
		main.searchButton(null);
		return follow(main, RouteList.class);
	}

	/** Installs an app that opens geo: links, so a map can be shown. */
	void installMaps() {
		android.content.ComponentName maps = new android.content.ComponentName("maps", "maps.Map");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
		android.content.IntentFilter geo = new android.content.IntentFilter(Intent.ACTION_VIEW);
		geo.addDataScheme("geo");
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
	}

	/** Creates the screen that an activity started last, as the system would. */
	<T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(screen.getName()))
			throw new AssertionError("expected " + screen.getSimpleName() + " to start, got " + next);
		return open(screen, next).get();
	}

	/** The row texts of a list, each row's visible text views joined by "|". */
	static ArrayList<String> rows(ListView list) {
		ArrayList<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(text(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	static String text(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof android.widget.TextView && !(view instanceof android.widget.CompoundButton))
			return ((android.widget.TextView) view).getText().toString().trim();
		StringBuilder sb = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String t = text(group.getChildAt(i));
				if (!t.isEmpty())
					sb.append(sb.length() > 0 ? "|" : "").append(t);
			}
		}
		return sb.toString();
	}

	static void press(android.app.AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	static void click(ListView list, String rowText) {
		ArrayList<String> rows = rows(list);
		int i = rows.indexOf(rowText);
		if (i < 0)
			throw new AssertionError("no row " + rowText + " in " + rows);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}
}
