/*
 * The start command's host: it plays the phone for the app under Robolectric, which runs only
 * inside a JUnit runner, so main() runs this class through JUnitCore. It seeds the calendar
 * stand-in, installs the Pebble stand-in, launches MainActivity as a user would, shows each
 * screen of the action-bar list (ticking the first calendar when a screen asks for calendars),
 * then lets the watch ask for this month, the settings and the agenda, and prints what it got.
 * Not a test: the test command does not run it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pridatra.pebblecalendar.CalendarsListActivity;
import pridatra.pebblecalendar.MainActivity;
import pridatra.pebblecalendar.Pebble;
import pridatra.pebblecalendar.QueueDBHelper;
import pridatra.pebblecalendar.R;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// Robolectric leaves a thread running, so the JVM is ended here
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() {
		seedCalendars();
		PebbleStandIn watch = PebbleStandIn.install(RuntimeEnvironment.getApplication());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		String[] screens = activity.getResources().getStringArray(R.array.action_list);
		System.out.println("== action bar list: " + String.join(" | ", screens) + " (selected: "
				+ activity.getActionBar().getSelectedNavigationIndex() + ")");
		for (int position = 0; position < screens.length; position++) {
			activity.getActionBar().setSelectedNavigationItem(position);
			idle(1);
			answerCalendarList(main);
			System.out.println("== screen " + position + ": " + screens[position]);
			printScreen(activity);
		}

		System.out.println("== on the watchface screen the user picks \"White on black\" and sets the title filter \"Dentist\"");
		activity.getActionBar().setSelectedNavigationItem(1);
		idle(2);
		int before = watch.received.size();
		((Spinner) row(activity, "Colours").findViewById(R.id.spinner_spiner)).setSelection(1);
		idle(1);
		row(activity, "Title contains").performClick();
		AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(filter).getView()).setText("Dentist");
		filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(2);
		for (PebbleStandIn.Message m : watch.received.subList(before, watch.received.size()))
			System.out.println("watch got for " + m.uuid + ": " + describe(m.data));
		printScreen(activity);

		System.out.println("== on the agenda screen the user taps the upgrade row");
		activity.getActionBar().setSelectedNavigationItem(2);
		idle(1);
		row(activity, "Calendar Plus").performClick();
		System.out.println("opens: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		activity.getActionBar().setSelectedNavigationItem(0);
		idle(2);
		before = watch.received.size();
		Calendar now = Calendar.getInstance();
		PebbleDictionary ask = new PebbleDictionary();
		ask.addUint16(1, (short) ((now.get(Calendar.YEAR) - 1900) * 100 + now.get(Calendar.MONTH)));
		ask.addUint8(2, (byte) 1);
		ask.addUint8(3, (byte) 10);
		ask.addUint8(4, (byte) Pebble.CURRENT_MAJOR);
		ask.addUint8(5, (byte) Pebble.CURRENT_MINOR);
		System.out.println("== the watch app asks for this month, the settings and the agenda (version 2.10)");
		watch.request(UUID.fromString(Pebble.W_APP_UUID), 42, ask);
		idle(30);
		System.out.println("phone acked the request: " + watch.acksFromPhone.contains(42));
		for (PebbleStandIn.Message m : watch.received.subList(before, watch.received.size()))
			System.out.println(describe(m.data));
		System.out.println("messages left in the queue: "
				+ new QueueDBHelper(activity).getReadableDatabase().query("queue", null, null, null, null, null, null).getCount());
		System.out.println("== the app screen after the request");
		printScreen(activity);
	}

	/** Two calendars, 1 "Personal" and 2 "Work", with events from today on: timed, busy and free, all-day. */
	private static void seedCalendars() {
		CalendarStandIn calendars = CalendarStandIn.install();
		Uri calendarsUri = CalendarContract.Calendars.CONTENT_URI, events = CalendarContract.Events.CONTENT_URI;
		for (String name : new String[] { "Personal", "Work" }) {
			ContentValues c = new ContentValues();
			c.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
			c.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.org");
			calendars.insert(calendarsUri, c);
		}
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 23);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long hour = 3600000L;
		calendars.insert(events, event(1, "Dinner with Ana", "At home", day.getTimeInMillis(), day.getTimeInMillis() + hour, false, 0));
		day.add(Calendar.DAY_OF_MONTH, 3);
		day.set(Calendar.HOUR_OF_DAY, 9);
		calendars.insert(events, event(1, "Dentist", "", day.getTimeInMillis(), day.getTimeInMillis() + hour / 2, false, 1));
		day.add(Calendar.DAY_OF_MONTH, 1);
		calendars.insert(events, event(2, "Team meeting", "Room 4", day.getTimeInMillis(), day.getTimeInMillis() + hour, false, 0));
		day.add(Calendar.DAY_OF_MONTH, 1);
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		calendars.insert(events, event(1, "Holiday", "", utc.getTimeInMillis(), utc.getTimeInMillis() + 24 * hour, true, 1));
	}

	public static ContentValues event(int calendar, String title, String location, long begin, long end, boolean allDay, int availability) {
		ContentValues e = new ContentValues();
		e.put(CalendarContract.Events.CALENDAR_ID, calendar);
		e.put(CalendarContract.Events.TITLE, title);
		e.put(CalendarContract.Events.EVENT_LOCATION, location);
		e.put(CalendarContract.Events.DTSTART, begin);
		e.put(CalendarContract.Events.DTEND, end);
		e.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
		e.put(CalendarContract.Events.AVAILABILITY, availability);
		return e;
	}

	/** A screen that finds no chosen calendar opens the list: the user ticks the first one and goes back. */
	private static void answerCalendarList(ActivityController<MainActivity> main) {
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		if (started == null || !started.getComponent().getClassName().equals(CalendarsListActivity.class.getName()))
			return;
		main.pause();
		ActivityController<CalendarsListActivity> list = Robolectric.buildActivity(CalendarsListActivity.class, started).setup();
		ListView rows = list.get().getListView();
		System.out.println("== " + list.get().getTitle() + " (for " + started.getStringExtra("UUID") + "): the user ticks the first");
		((CheckBox) rows.getChildAt(0).findViewById(R.id.CheckBox)).performClick();
		for (int i = 0; i < rows.getChildCount(); i++)
			System.out.println(texts(rows.getChildAt(i), new StringBuilder()));
		list.pause().stop().destroy();
		main.resume();
		idle(1);
	}

	public static View row(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<View>();
		activity.findViewById(R.id.appsettings).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		return (View) found.get(0).getParent();
	}

	private static void printScreen(Activity activity) {
		for (int holder : new int[] { R.id.buttonholder, R.id.appsettings }) {
			ViewGroup rows = (ViewGroup) activity.findViewById(holder);
			for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
				String row = texts(rows.getChildAt(i), new StringBuilder()).toString().trim();
				if (row.length() > 0)
					System.out.println("  " + row);
			}
		}
	}

	/** The texts of a row's visible views, a spinner by its chosen entry, a ticked box as [x]. */
	private static StringBuilder texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof Spinner)
			out.append(" [").append(((Spinner) v).getSelectedItem()).append("]");
		else if (v instanceof CheckBox)
			out.append(((CheckBox) v).isChecked() ? " [x]" : " [ ]");
		else if (v instanceof TextView)
			out.append(out.length() > 0 ? " | " : "").append(((TextView) v).getText());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** One message to the watch, decoded by the keys that Pebble.java names. */
	public static String describe(PebbleDictionary d) {
		if (d.contains(4)) {
			StringBuilder bytes = new StringBuilder();
			for (byte b : d.getBytes(4))
				bytes.append(' ').append(b & 0xff);
			return "settings: bytes" + bytes + ", day names \"" + d.getString(13) + "\"";
		}
		if (d.contains(3) && d.contains(1)) {
			long month = d.getUnsignedIntegerAsLong(1);
			return "month " + (month / 100 + 1900) + "-" + (month % 100 + 1) + ": days " + days(d.getBytes(3))
					+ ", next month " + days(d.getBytes(9)) + ", previous month " + days(d.getBytes(10));
		}
		if (d.contains(6))
			return "agenda " + d.getUnsignedIntegerAsLong(5) + ": " + d.getString(8) + " | " + d.getString(7) + " | " + d.getString(6);
		if (d.contains(11))
			return "agenda " + d.getUnsignedIntegerAsLong(5) + " details: " + d.getString(11).replace("\n", " / ");
		if (d.contains(2))
			return "agenda last index: " + (short) (long) d.getUnsignedIntegerAsLong(2);
		if (d.contains(12))
			return "ping";
		return d.toJsonString();
	}

	/** The day numbers whose bits are set, bit 0 of byte 0 being day 1. */
	public static List<Integer> days(byte[] bitmap) {
		List<Integer> days = new ArrayList<Integer>();
		for (int i = 0; i < bitmap.length * 8; i++)
			if ((bitmap[i / 8] & (1 << (i % 8))) != 0)
				days.add(i + 1);
		return days;
	}
}
