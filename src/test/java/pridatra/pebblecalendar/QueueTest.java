/*
 * Runs Queue's month, agenda and settings builders against the Kept provider and checks the
 * messages PebbleStandIn gets for the watch app. The builders only queue; sent clears what the
 * watch got, calls Queue.send, and idles until the acked queue has emptied. Kept records every
 * cursor, so each test can prove how many queries ran and that all were closed. setUp chooses
 * calendar 1 and sets the all-day and busy filters to 0, and tearDown restores the zone because
 * TimeZone's default is shared by the JVM.
 */
package pridatra.pebblecalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.CalendarStandIn;
import standin.PebbleStandIn;
import standin.Start;

/** Queue's messages as the watch gets them, with the calendar stand-in, in New York time. */
public class QueueTest extends Host {
	static final UUID APP = UUID.fromString(Pebble.W_APP_UUID);
	/**
	 * This is captured before setUp changes the zone, because field initializers run first.
	 */
	final TimeZone before = TimeZone.getDefault();
	final TimeZone newYork = TimeZone.getTimeZone("America/New_York");
	Kept calendars;
	PebbleStandIn watch;

	/** The calendar stand-in, keeping each cursor that it hands out. */
	public static class Kept extends CalendarStandIn {
		/**
		 * The list grows with every query for the whole test.
		 */
		final List<Cursor> cursors = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			cursors.add(super.query(uri, projection, selection, args, sortOrder));
			// The kept cursor itself is returned, so when the caller closes it the kept entry
			// shows as closed.
			return cursors.get(cursors.size() - 1);
		}
	}

	@Before
	public void setUp() {
		TimeZone.setDefault(newYork);
		// Registers Kept for the CalendarContract authority, so the app's calendar queries go to
		// it.
		calendars = Robolectric.setupContentProvider(Kept.class, CalendarContract.AUTHORITY);
		watch = PebbleStandIn.install(app);
		pref(Pebble.W_APP_UUID, "Cals", ",1");
		pref(Pebble.W_APP_UUID, "allday2", 0);
		pref(Pebble.W_APP_UUID, "busy2", 0);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(before);
	}

	private void assertCursorsClosed(int count) {
		// Checks both the number of queries and that each cursor was closed.
		assertEquals(count, calendars.cursors.size());
		for (Cursor c : calendars.cursors)
			assertTrue(c.isClosed());
	}

	private List<PebbleDictionary> sent() {
		watch.received.clear();
		Queue.send(app);
		idle(20000);
		return got(watch, Pebble.W_APP_UUID);
	}

	private long local(int month, int day, int hour) {
		Calendar c = Calendar.getInstance(newYork);
		// clear zeroes every field, so seconds and milliseconds are 0 and the time is an exact
		// hour.
		c.clear();
		// The month is zero-based: local(1, 3, 22) is 3 February 2026 at 22:00 in New York.
		c.set(2026, month, day, hour, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void monthBitmapsMarkTheDaysOfChosenEventsThroughEachFilter() {
		// Dentist is busy (availability 0) and falls on 3 February.
		event(calendars, 1, "Dentist", local(1, 3, 22), local(1, 3, 23), false, 0);
		// all-day events run from midnight to midnight UTC
		long holiday = local(1, 5, 0) + newYork.getOffset(local(1, 5, 0));
		event(calendars, 1, "Holiday", holiday, holiday + 86400000L, true, 1);
		// Trip runs from 30 January to 2 February, so it marks 30 and 31 in January and 1 and 2 in
		// February.
		event(calendars, 1, "Trip", local(0, 30, 10), local(1, 2, 10), false, 1);
		// Calendar 2 isn't chosen, so Dinner on the 7th never shows.
		event(calendars, 2, "Dinner", local(1, 7, 20), local(1, 7, 21), false, 0);
		// Each case sets one key and expects February's days. Unfiltered gives [1, 2, 3, 5].
		// allday2 1 drops the all-day Holiday and 2 keeps only it; busy2 1 keeps the busy Dentist
		// and 2 the free Trip and Holiday. The text filters ignore case, so "DEN" finds Dentist
		// and "trip" finds "about Trip".
		Object[][] cases = { { "", 0, "[1, 2, 3, 5]" }, { "allday2", 1, "[1, 2, 3]" }, { "allday2", 2, "[5]" }, { "busy2", 1, "[3]" },
				{ "busy2", 2, "[1, 2, 5]" }, { "title", "DEN", "[3]" }, { "location", "Hol", "[5]" }, { "description", "trip", "[1, 2]" } };
		for (Object[] c : cases) {
			// != works here because both sides are the same interned literal; the first case sets
			// nothing.
			if (c[0] != "")
				pref(Pebble.W_APP_UUID, (String) c[0], c[1]);
			// 12601 is February 2026 in the (year - 1900) * 100 + month packing.
			Queue.event_days(app, APP, ask(1, 12601));
			PebbleDictionary month = sent().get(0);
			assertEquals(12601L, (long) month.getUnsignedIntegerAsLong(Pebble.SEND_MONTHYEAR_KEY));
			// The message names the key and value of a failing case.
			assertEquals(c[0] + " " + c[1], c[2], Start.days(month.getBytes(Pebble.SEND_EVENT_DAYS_DATA_KEY)).toString());
			if (c[0] == "") {
				assertEquals("[]", Start.days(month.getBytes(Pebble.SEND_EVENT_DAYS_NEXT_DATA_KEY)).toString());
				// Checked only unfiltered: Trip marks 30 and 31 of January, and March has nothing.
				assertEquals("[30, 31]", Start.days(month.getBytes(Pebble.SEND_EVENT_DAYS_LAST_DATA_KEY)).toString());
			}
			if (c[0] != "")
				pref(Pebble.W_APP_UUID, (String) c[0], c[1] instanceof String ? "" : 0);
		}
		// Each case ran three queries, and all of them were closed.
		assertCursorsClosed(3 * cases.length);
	}

	@Test
	public void agendaSendsUpcomingEventsUpToTheCountAndRowLimitWithDetailsForPlusOnly() {
		// The default zone is New York here, so tomorrow at 8:00 is New York time.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 8);
		String longTitle = "A title far too long for the small screen of the watch to show";
		// Seven busy 30-minute events start an hour apart from 8:00, and the first one has the
		// long title.
		for (int i = 0; i < 7; i++)
			event(calendars, 1, i == 0 ? longTitle : "Event " + i, tomorrow.getTimeInMillis() + i * 3600000L, tomorrow.getTimeInMillis() + i * 3600000L + 1800000L, false, 0);

		// Key 3 asks for up to 10 events.
		Queue.event_details(app, APP, ask(3, 10));
		List<PebbleDictionary> got = sent();
		// Only five of the seven events are sent, plus the closing message.
		assertEquals(6, got.size());
		PebbleDictionary first = got.get(0);
		// The long title is cut to 51 characters and an ellipsis is added.
		assertEquals(longTitle.substring(0, 51) + "\u2026", first.getString(Pebble.SEND_EVENT_DETAILS_TITLELINE_KEY));
		// The date line uses the default locale's full month name, e.g. "March 4, 2026" in
		// English.
		assertEquals(new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(tomorrow.getTime()), first.getString(Pebble.SEND_EVENT_DETAILS_DATELINE_KEY));
		assertEquals("Event 4", got.get(4).getString(Pebble.SEND_EVENT_DETAILS_TITLELINE_KEY));
		// Without Plus no event message carries a description.
		assertFalse(got.get(4).contains(Pebble.SEND_EVENT_DETAILS_DESCRIPT_KEY) || got.get(5).contains(Pebble.SEND_EVENT_DETAILS_DESCRIPT_KEY));
		// The closing length is the last event's index: five events give 4, and three give 2
		// below.
		assertEquals(4L, (long) got.get(5).getUnsignedIntegerAsLong(Pebble.SEND_EVENT_DETAILS_LENGTH_KEY));

		Queue.event_details(app, APP, ask(3, 3));
		assertEquals(2L, (long) sent().get(3).getUnsignedIntegerAsLong(Pebble.SEND_EVENT_DETAILS_LENGTH_KEY));

		installPlus();
		// With Plus and agenda_event_lines 1 each event gets a second, details message, so seven
		// events give 14 messages plus the closing one.
		pref(Pebble.W_APP_UUID, "agenda_event_lines", 1);
		Queue.event_details(app, APP, ask(3, 10));
		got = sent();
		assertEquals(15, got.size());
		assertEquals(6L, (long) got.get(13).getUnsignedIntegerAsLong(Pebble.SEND_EVENT_DETAILS_KEY));
		// The details are the location "Eve", a newline, and the description from Host.event.
		assertEquals("Eve\nabout Event 6", got.get(13).getString(Pebble.SEND_EVENT_DETAILS_DESCRIPT_KEY));
		assertEquals(6L, (long) got.get(14).getUnsignedIntegerAsLong(Pebble.SEND_EVENT_DETAILS_LENGTH_KEY));
		// Three agenda requests ran one query each, and each was closed.
		assertCursorsClosed(3);
	}

	@Test
	public void settingsPackTheChoicesAndForcePlusOnlyBitsWithoutPlus() {
		// Each value is a choice stored under its key in the watchface's preferences.
		String[] keys = { "color", "time", "hidecalagenda", "displaydays", "day", "weekno", "weekstoshow", "agenda_title_lines" };
		int[] values = { 1, 1, 1, 1, 2, 1, 2, 2 };
		for (int i = 0; i < keys.length; i++)
			pref(Pebble.W_FAC_UUID, keys[i], values[i]);
		Queue.settings(app, Pebble.W_FAC_UUID);
		Queue.send(app);
		idle(1000);
		PebbleDictionary settings = watch.received.get(0).data;
		// Compared with the Plus run below, these packed bytes differ only at indexes 0, 4 and 5.
		assertArrayEquals(new byte[] { (byte) 246, 2, 1, 2, 0, 7 }, settings.getBytes(Pebble.SEND_SETTINGS_KEY));
		// The weekday line travels in the same message as the packed settings.
		assertEquals("Su Mo Tu We Th Fr Sa", settings.getString(Pebble.SEND_WEEKDS_KEY));

		installPlus();
		// Queued again with Plus installed; received.get(1) is this second settings message.
		Queue.settings(app, Pebble.W_FAC_UUID);
		Queue.send(app);
		idle(1000);
		assertArrayEquals(new byte[] { (byte) 182, 2, 1, 2, 2, 6 }, watch.received.get(1).data.getBytes(Pebble.SEND_SETTINGS_KEY));
	}
}
