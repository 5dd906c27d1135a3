/*
 * Gives every test class the Robolectric runner, the application, the launched MainActivity
 * controller, and helpers the tests chain together. start builds MainActivity and picks a screen
 * through the action bar's navigation list; find, shown, withText and row then all look into that
 * activity. idle advances the main looper so posted and delayed work runs. The other helpers write
 * preferences, install the Calendar Plus package, insert events, build watch requests, and read
 * back what PebbleStandIn received or how many rows the "queue" table holds.
 */
package pridatra.pebblecalendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CalendarStandIn;
import standin.PebbleStandIn;
import standin.Start;

/** What the tests share: the stand-ins, the app as launched, and the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	/**
	 * The application Robolectric created for the current test.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Null until start is called, and every view helper below needs it set.
	 */
	ActivityController<MainActivity> main;

	static void idle(long millis) {
		// Moves the main looper's clock forward and runs every task due within that time, delayed
		// ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Launches MainActivity as the launcher does and shows the given list position. */
	MainActivity start(int position) {
		// setup runs create, start, postCreate, resume and visible, as a launch would.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		return show(position);
	}

	MainActivity show(int position) {
		// Selecting the navigation item swaps the fragment; idling lets the transaction and its
		// posted work finish before the caller looks.
		main.get().getActionBar().setSelectedNavigationItem(position);
		idle(100);
		return main.get();
	}

	Object shown() {
		// Returns the fragment in the appFrag container, or null if there is none.
		return main.get().getFragmentManager().findFragmentById(R.id.appFrag);
	}

	<T extends View> T find(int id) {
		// The method is generic so callers can assign to any View subclass without a cast; a wrong
		// type fails with ClassCastException at the assignment.
		return main.get().findViewById(id);
	}

	/** The views of the current screen's rows whose text holds the given text. */
	List<View> withText(String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Only views below appsettings are searched, and a view matches when its text contains the
		// given text, ignoring case.
		main.get().findViewById(R.id.appsettings).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	View row(String label) {
		return Start.row(main.get(), label);
	}

	Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void pref(String uuid, String key, Object value) {
		// Only String and Integer are handled, and any other type fails at the Integer cast;
		// commit makes the value readable at once.
		if (value instanceof String)
			app.getSharedPreferences(uuid, Context.MODE_PRIVATE).edit().putString(key, (String) value).commit();
		else
			app.getSharedPreferences(uuid, Context.MODE_PRIVATE).edit().putInt(key, (Integer) value).commit();
	}

	/** Installs Calendar Plus signed like this app; only tests do this. */
	void installPlus() {
		// This app and the Calendar Plus package get the same signatures array, so comparing their
		// signatures matches.
		Signature[] signed = { new Signature("0a0b") };
		// This changes the PackageInfo Robolectric keeps for this app itself.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signed;
		PackageInfo plus = new PackageInfo();
		plus.packageName = Pebble.CALENDAR_PLUS_URI;
		plus.signatures = signed;
		shadowOf(app.getPackageManager()).installPackage(plus);
	}

	static void event(CalendarStandIn calendars, int calendar, String title, long begin, long end, boolean allDay, int availability) {
		// A title longer than three letters passes its first three, e.g. "Holiday" gives "Hol",
		// which QueueTest's location filter finds; shorter titles pass an empty string.
		ContentValues e = Start.event(calendar, title, title.length() > 3 ? title.substring(0, 3) : "", begin, end, allDay, availability);
		// Every description is "about " plus the title, which the description filter and the
		// agenda details rely on.
		e.put(CalendarContract.Events.DESCRIPTION, "about " + title);
		calendars.insert(CalendarContract.Events.CONTENT_URI, e);
	}

	static PebbleDictionary ask(int key, long value) {
		PebbleDictionary d = new PebbleDictionary();
		// The short cast keeps only 16 bits, so values up to 65535 pass unchanged; 12601 fits.
		d.addUint16(key, (short) value);
		return d;
	}

	/** What the watch got for one program. */
	static List<PebbleDictionary> got(PebbleStandIn watch, String uuid) {
		List<PebbleDictionary> got = new ArrayList<PebbleDictionary>();
		// Messages for other programs are skipped, and the rest keep their order of receipt.
		for (PebbleStandIn.Message m : watch.received)
			if (m.uuid.equals(UUID.fromString(uuid)))
				got.add(m.data);
		return got;
	}

	int queued() {
		// Counts the rows left in the "queue" table; it is 0 once every message was sent or
		// dropped.
		return new QueueDBHelper(app).getReadableDatabase().query("queue", null, null, null, null, null, null).getCount();
	}
}
