/*
 * Builds the replies sent to the watch from the Android calendar provider and from per-watchapp
 * preferences stored under the app's UUID string. Each reply is a PebbleDictionary added as one
 * row to the QueueDBAdapter table, so replies leave in the order they were built, and send then
 * broadcasts to PebbleSend to start transmission. Both calendar readers share
 * calendarFilterBuilder, which matches timed events against local-time bounds and all-day events
 * against UTC bounds. Both keep only rows whose calendar id is listed in the Cals preference, and
 * text goes through prepString to fit byte limits.
 */
package pridatra.pebblecalendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Queue {

	// everything prepared to be sent to Pebble waits its turn in the queue
	// data sent to pebble is kept in a queue awaiting ACK
	private static void addToQueue(Context ctx, UUID uuid, PebbleDictionary data) {
		QueueDBAdapter queue = new QueueDBAdapter(ctx);
		queue.open();
		queue.addToQueue(uuid.toString(), data);
		queue.close();
	}

	/**
	 * Builds the WHERE clause for the instances query. Timed events must overlap the local range
	 * and all-day events the UTC range, since the provider stores all-day events at UTC midnight;
	 * a null end leaves only the lower bound. Missing preferences give allday2 = 1 and busy2 = 2,
	 * and values other than 1 or 2 add no condition for that setting. Title, location and
	 * description each add a substring match only when non-empty.
	 */
	private static String calendarFilterBuilder(SharedPreferences prefs, Calendar begin, Calendar end, Calendar beginUTC, Calendar endUTC) {
		int allday = prefs.getInt("allday2", 1), avail = prefs.getInt("busy2", 2);
		String title = prefs.getString("title", ""), location = prefs.getString("location", ""), description = prefs.getString("description", "");
		String selection = "((";
		selection += "(" + android.provider.CalendarContract.Instances.END + " >  " + begin.getTimeInMillis() + " ) ";
		if (end != null)
			selection += " AND    (" + android.provider.CalendarContract.Instances.BEGIN + "<  " + end.getTimeInMillis() + " ) ";
		selection += " AND    (NOT " + android.provider.CalendarContract.Instances.ALL_DAY + " )) ";
		selection += " OR ";
		selection += "       ((" + android.provider.CalendarContract.Instances.END + " >  " + beginUTC.getTimeInMillis() + " ) ";
		if (end != null)
			selection += " AND    (" + android.provider.CalendarContract.Instances.BEGIN + "<  " + endUTC.getTimeInMillis() + " ) ";
		selection += " AND    (   " + " " + android.provider.CalendarContract.Instances.ALL_DAY + " ))) ";

		if (allday == 1)// include single day only
			selection += " AND (NOT " + android.provider.CalendarContract.Instances.ALL_DAY + " ) ";
		else if (allday == 2)// include all day only
			selection += " AND (" + android.provider.CalendarContract.Instances.ALL_DAY + " ) ";
		if (avail == 1)// include busy only
			selection += " AND (" + android.provider.CalendarContract.Instances.AVAILABILITY + " = 0 ) "; // 0 =busy
		else if (avail == 2)// include free only
			selection += " AND (" + android.provider.CalendarContract.Instances.AVAILABILITY + " = 1 ) "; // 1 =free
		// single quotes are doubled so the filter text stays inside the SQL literal
		if (title.length() > 0)
			selection += " AND (" + android.provider.CalendarContract.Instances.TITLE + " LIKE '%" + title.replace("'", "''") + "%' ) ";
		if (location.length() > 0)
			selection += " AND (" + android.provider.CalendarContract.Instances.EVENT_LOCATION + " LIKE '%" + location.replace("'", "''") + "%' ) ";
		if (description.length() > 0)
			selection += " AND (" + android.provider.CalendarContract.Instances.DESCRIPTION + " LIKE '%" + description.replace("'", "''") + "%' ) ";
		return selection;
	}

	/**
	 * Returns midnight on the first of the month in tz. Calendar is lenient by default, so month
	 * 12 rolls over to month 0 of the next year, which is how callers using month + 1 get the end
	 * of December.
	 */
	private static Calendar calendarBuilder(int month, int year, TimeZone tz) {
		Calendar c = Calendar.getInstance(tz, Locale.getDefault());
		c.set(year, month, 1, 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * Queues one message per event, up to the count requested under GET_EVENT_DETAILS. Non-plus
	 * users get one line; plus users also get a second line with location and description. A last
	 * message gives the highest index sent.
	 */
	public static void event_details(Context ctx, UUID uuid, PebbleDictionary data) {
		SharedPreferences prefs = ctx.getSharedPreferences(Pebble.getUUIDString(uuid), 0);
		ContentResolver cr = ctx.getContentResolver();
		Uri uri = android.provider.CalendarContract.Instances.CONTENT_URI;

		// there are two timezones to deal with: the local one for timed events and UTC for all day events
		Calendar begin = Calendar.getInstance(TimeZone.getDefault());
		Calendar beginUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		// we don't know when the next events will be, so we pick a large event
		// span and filter out the unwanted ones
		Calendar end = Calendar.getInstance(TimeZone.getDefault());
		// Two years ahead is only the query window's upper end; the selection, built with a null
		// end, demands just that events end after now.
		end.set(Calendar.YEAR, end.get(Calendar.YEAR) + 2);

		String selection = calendarFilterBuilder(prefs, begin, null, beginUTC, null);

		android.net.Uri.Builder builder = uri.buildUpon();
		ContentUris.appendId(builder, begin.getTimeInMillis());
		ContentUris.appendId(builder, end.getTimeInMillis());
		// LIMIT is appended to the sort order, so at most 200 instances are read, earliest start
		// first, with the longer event first for equal starts and then by title. Calendars not in
		// Cals are skipped only after this, so their rows still count toward the 200.
		Cursor CALcur = cr.query(builder.build(), new String[] { android.provider.CalendarContract.Instances._ID, android.provider.CalendarContract.Instances.CALENDAR_ID,
				android.provider.CalendarContract.Instances.TITLE, android.provider.CalendarContract.Instances.DESCRIPTION, android.provider.CalendarContract.Instances.EVENT_LOCATION,
				android.provider.CalendarContract.Instances.END, android.provider.CalendarContract.Instances.BEGIN, android.provider.CalendarContract.Instances.ALL_DAY }, selection, null,
				android.provider.CalendarContract.Instances.START_DAY + " ASC, " + android.provider.CalendarContract.Instances.START_MINUTE + " ASC, "
						+ android.provider.CalendarContract.Instances.END_DAY + " DESC, " + android.provider.CalendarContract.Instances.END_MINUTE + " DESC, "
						+ android.provider.CalendarContract.Instances.TITLE + " ASC " + " LIMIT " + "0, 200");

		boolean plus = Pebble.plus(ctx);
		long max = data.getUnsignedIntegerAsLong(Pebble.GET_EVENT_DETAILS);
		// The count the watch asks for is capped by Settings.agenda_event_rows, indexed by
		// agenda_event_lines for plus users and by 0 otherwise.
		if (max > Settings.agenda_event_rows[plus ? prefs.getInt("agenda_event_lines", 0) : 0])
			max = Settings.agenda_event_rows[plus ? prefs.getInt("agenda_event_lines", 0) : 0];

		String[] cals = prefs.getString("Cals", "").split(",");
		Calendar eventBegin = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()), eventEnd = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
		Calendar eventBeginUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC")), eventEndUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat formatUTC = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
		formatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		int e = 0;
		while (CALcur.moveToNext()) {
			String cal = CALcur.getString(CALcur.getColumnIndex(android.provider.CalendarContract.Instances.CALENDAR_ID));
			if (!Arrays.asList(cals).contains(cal))
				continue;
			// The cap is checked only for rows that pass the calendar check, so e counts events
			// sent, not cursor rows.
			if (e >= max)
				break;
			String dateline;
			String timeline;
			// All-day events are formatted in UTC so their stored UTC midnight shows its own date,
			// and they get an empty time line. Timed events use local time and the device's 12- or
			// 24-hour format for start - end.
			if (CALcur.getInt(CALcur.getColumnIndex(android.provider.CalendarContract.Instances.ALL_DAY)) == 1) {
				eventBeginUTC.setTimeInMillis(CALcur.getLong(CALcur.getColumnIndex(android.provider.CalendarContract.Instances.BEGIN)));
				eventEndUTC.setTimeInMillis(CALcur.getLong(CALcur.getColumnIndex(android.provider.CalendarContract.Instances.END)));
				timeline = "";
				dateline = formatUTC.format(eventBeginUTC.getTime());
			} else {
				eventBegin.setTimeInMillis(CALcur.getLong(CALcur.getColumnIndex(android.provider.CalendarContract.Instances.BEGIN)));
				eventEnd.setTimeInMillis(CALcur.getLong(CALcur.getColumnIndex(android.provider.CalendarContract.Instances.END)));
				timeline = DateFormat.getTimeFormat(ctx).format(eventBegin.getTime()) + " - " + DateFormat.getTimeFormat(ctx).format(eventEnd.getTime());
				dateline = format.format(eventBegin.getTime());
			}
			String titleline = CALcur.getString(CALcur.getColumnIndex(android.provider.CalendarContract.Instances.TITLE)), location = CALcur
					.getString(CALcur.getColumnIndex(android.provider.CalendarContract.Instances.EVENT_LOCATION)), descript = CALcur.getString(CALcur
					.getColumnIndex(android.provider.CalendarContract.Instances.DESCRIPTION));

			if (titleline == null)
				titleline = "";
			if (location == null)
				location = "";
			if (descript == null)
				descript = "";
			// When both are present, the newline keeps location and description on separate lines
			// in the combined text.
			if ((location.length() > 0) && (descript.length() > 0))
				location += "\n";

			PebbleDictionary send = new PebbleDictionary();
			// SEND_EVENT_DETAILS_KEY is the event's 0-based position, so both lines for one event carry
			// the same index.
			send.addUint8(Pebble.SEND_EVENT_DETAILS_KEY, (byte) e);
			send.addString(Pebble.SEND_EVENT_DETAILS_DATELINE_KEY, prepString(dateline, 18));
			send.addString(Pebble.SEND_EVENT_DETAILS_TIMELINE_KEY, prepString(timeline, 22));
			send.addString(Pebble.SEND_EVENT_DETAILS_TITLELINE_KEY, prepString(titleline, 54));
			addToQueue(ctx, uuid, send);

			// Skipped when location and description are both empty, so no blank detail message is
			// queued.
			if (plus && (location + descript).length() > 0) {
				send = new PebbleDictionary();
				send.addUint8(Pebble.SEND_EVENT_DETAILS_KEY, (byte) e);
				send.addString(Pebble.SEND_EVENT_DETAILS_DESCRIPT_KEY, prepString(location + descript, 107));
				addToQueue(ctx, uuid, send);
			}
			e++;
		}
		CALcur.close();
		PebbleDictionary send = new PebbleDictionary();
		// With no events sent, e is 0 and the length value is (short) -1.
		send.addUint16(Pebble.SEND_EVENT_DETAILS_LENGTH_KEY, (short) (e - 1));
		addToQueue(ctx, uuid, send);
	}

	/**
	 * Unpacks a value of the form (year - 1900) * 100 + month, with a 0-based month, into {month,
	 * year}, then shifts it by offset months and carries into the year. For dta 211 and offset 1:
	 * month 11 and year 2 + 1900 = 1902, then month 12 wraps to 0 and the year becomes 1903.
	 * Offset -1 from month 0 wraps to month 11 of the year before.
	 */
	public static int[] factorDate(long dta, int offset) {
		int date[] = new int[2];
		date[0] = (int) dta % 100;
		date[1] = (int) (dta - date[0]) / 100 + 1900;
		date[0] += offset;
		while (date[0] > 11) {
			date[0] -= 12;
			date[1]++;
		}
		while (date[0] < 0) {
			date[0] += 12;
			date[1]--;
		}
		return date;
	}

	/**
	 * Sends the requested month with its next and previous months, each as a day bitmap.
	 * SEND_MONTHYEAR_KEY echoes the month normalised by factorDate.
	 */
	public static void event_days(Context ctx, UUID uuid, PebbleDictionary data) {
		long dta = data.getUnsignedIntegerAsLong(Pebble.GET_EVENT_DAYS);
		// Offsets -1 and +1 give the adjacent months, so a request for month 0 or 11 crosses into
		// the neighbouring year.
		int date[] = factorDate(dta, 0), datenext[] = factorDate(dta, 1), dateprev[] = factorDate(dta, -1);
		PebbleDictionary send = new PebbleDictionary();
		send.addUint16(Pebble.SEND_MONTHYEAR_KEY, (short) ((date[1] - 1900) * 100 + date[0]));
		send.addBytes(Pebble.SEND_EVENT_DAYS_DATA_KEY, get_events_in_month(ctx, uuid, date[0], date[1]));
		send.addBytes(Pebble.SEND_EVENT_DAYS_NEXT_DATA_KEY, get_events_in_month(ctx, uuid, datenext[0], datenext[1]));
		send.addBytes(Pebble.SEND_EVENT_DAYS_LAST_DATA_KEY, get_events_in_month(ctx, uuid, dateprev[0], dateprev[1]));
		addToQueue(ctx, uuid, send);
	}

	/**
	 * Returns a five-byte bitmap of the days in the given month that have at least one selected
	 * event. The range runs from the first of the month up to the first of the next, built once in
	 * local time for timed events and once in UTC for all-day events.
	 */
	private static byte[] get_events_in_month(Context ctx, UUID uuid, int month, int year) {
		SharedPreferences prefs = ctx.getSharedPreferences(Pebble.getUUIDString(uuid), 0);

		// there are two timezones to deal with: the local one for timed events and UTC for all day events
		// - making four calendar instances to manipulate
		Calendar begin = calendarBuilder(month, year, TimeZone.getDefault());
		Calendar end = calendarBuilder(month + 1, year, TimeZone.getDefault());
		Calendar beginUTC = calendarBuilder(month, year, TimeZone.getTimeZone("UTC"));
		Calendar endUTC = calendarBuilder(month + 1, year, TimeZone.getTimeZone("UTC"));

		String selection = calendarFilterBuilder(prefs, begin, end, beginUTC, endUTC);

		ContentResolver cr = ctx.getContentResolver();
		Uri uri = android.provider.CalendarContract.Instances.CONTENT_URI;
		android.net.Uri.Builder builder = uri.buildUpon();
		// The instances URI is bounded by the local range; the selection then applies the local or
		// the UTC range according to ALL_DAY.
		ContentUris.appendId(builder, begin.getTimeInMillis());
		ContentUris.appendId(builder, end.getTimeInMillis());

		Cursor CALcur = cr.query(builder.build(),
				new String[] { android.provider.CalendarContract.Instances._ID, android.provider.CalendarContract.Instances.CALENDAR_ID, android.provider.CalendarContract.Instances.TITLE,
						android.provider.CalendarContract.Instances.END, android.provider.CalendarContract.Instances.BEGIN, android.provider.CalendarContract.Instances.ALL_DAY }, selection, null,
				null);

		// Index d stands for day d + 1; 32 slots cover any month.
		boolean[] days = new boolean[32];

		Calendar eventBegin = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()), eventEnd = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());

		String[] cals = prefs.getString("Cals", "").split(",");
		while (CALcur.moveToNext()) {
			String cal = CALcur.getString(CALcur.getColumnIndex(android.provider.CalendarContract.Instances.CALENDAR_ID));
			if (!Arrays.asList(cals).contains(cal))
				continue;
			int bd, i;
			if (CALcur.getInt(CALcur.getColumnIndex(android.provider.CalendarContract.Instances.ALL_DAY)) == 1) {
				// The two Calendar objects are reused for every row, so their time zone is set
				// before the millis each time: UTC for all-day rows, local time for timed rows.
				eventBegin.setTimeZone(TimeZone.getTimeZone("UTC"));
				eventEnd.setTimeZone(TimeZone.getTimeZone("UTC"));
				eventBegin.setTimeInMillis(CALcur.getLong(CALcur.getColumnIndex(android.provider.CalendarContract.Instances.BEGIN)));
				// One second is taken off END because END is the first instant after the event; an
				// all-day event whose END is midnight after the 5th then marks only the 5th.
				eventEnd.setTimeInMillis(CALcur.getLong(CALcur.getColumnIndex(android.provider.CalendarContract.Instances.END)) - 1000L);

				if ((eventBegin.after(endUTC)) || (eventEnd.before(beginUTC)))
					continue;
				// Events starting before the month are clipped to index 0, and events ending after
				// it are clipped to index 30, whatever the month's length.
				if (eventBegin.before(beginUTC))
					bd = 0;
				else
					bd = eventBegin.get(Calendar.DAY_OF_MONTH) - 1;
				if (eventEnd.after(endUTC))
					i = 30;
				else
					i = eventEnd.get(Calendar.DAY_OF_MONTH) - 1;
			} else {
				eventBegin.setTimeZone(TimeZone.getDefault());
				eventEnd.setTimeZone(TimeZone.getDefault());
				eventBegin.setTimeInMillis(CALcur.getLong(CALcur.getColumnIndex(android.provider.CalendarContract.Instances.BEGIN)));
				eventEnd.setTimeInMillis(CALcur.getLong(CALcur.getColumnIndex(android.provider.CalendarContract.Instances.END)) - 1000L);

				if ((eventBegin.after(end)) || (eventEnd.before(begin)))
					continue;
				if (eventBegin.before(begin))
					bd = 0;
				else
					bd = eventBegin.get(Calendar.DAY_OF_MONTH) - 1;
				if (eventEnd.after(end))
					i = 30;
				else
					i = eventEnd.get(Calendar.DAY_OF_MONTH) - 1;
			}
			for (; bd <= i; bd++)
				days[bd] = true;
		}
		CALcur.close();

		// one bit per day of the month
		byte[] encoded = new byte[5];
		// Day index i goes to bit i % 8 of byte i / 8, so the 10th (index 9) sets 0x02 in byte 1.
		// Only 32 bits are used, leaving the fifth byte zero.
		for (int i = 0; i < 32; i++) {
			if (days[i]) {
				encoded[i / 8] |= 1 << (i % 8);
			}
		}
		return encoded;
	}

	/**
	 * Shortens s until its byte length in Android's default UTF-8 is at most n. Each pass drops
	 * two characters and appends a three-byte ellipsis. For "abcdef" and n = 5 the passes give
	 * "abcd…" (7 bytes), "abc…" (6) and "ab…" (5). A string still too long at under two characters
	 * becomes empty.
	 */
	public static String prepString(String s, int n) {
		while (s.getBytes().length > n) {
			if (s.length() < 2) {
				s = "";
				break;
			}
			s = s.substring(0, s.length() - 2);
			s += "\u2026";
		}

		// right-to-left text is reversed before it is sent to the watch
		if (s.length() > 1)
			if (Character.getDirectionality(s.charAt(0)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT) {
				StringBuffer sb = new StringBuffer(s);
				s = sb.reverse().toString();
			}
		return s;
	}

	public static void send(Context ctx) {
		// The explicit intent carries no transaction_id, so PebbleSend takes its -1 path and sends
		// the queue head.
		ctx.sendBroadcast(new Intent(ctx, PebbleSend.class));
	}

	/**
	 * Joins the first seven entries of R.array.day_array with single spaces; substring(1) removes
	 * the space the loop puts before the first entry.
	 */
	public static String language(Context ctx) {
		String out = "";
		for (int i = 0; i < 7; i++) {
			out += " " + ctx.getResources().getStringArray(R.array.day_array)[i];
		}
		return out.substring(1, out.length());
	}

	/**
	 * Queues one message holding a six-byte settings block and the weekday names. In bytes 0 and
	 * 5, each bit is set when its preference is 0 or missing, and the plus-only bits are always
	 * set for non-plus users, so with no preferences byte 0 is 0xFF and byte 5 is 0x07. Byte 4 is
	 * 0 without plus.
	 */
	public static void settings(Context ctx, String uuid) {
		boolean plus = Pebble.plus(ctx);
		SharedPreferences prefs = ctx.getSharedPreferences(uuid, 0);
		PebbleDictionary send = new PebbleDictionary();
		byte data[] = new byte[6];
		if (prefs.getInt("color", 0) == 0)
			data[0] = (byte) (data[0] | 1);
		if (prefs.getInt("grid", 0) == 0)
			data[0] = (byte) (data[0] | 2);
		if (prefs.getInt("invert", 0) == 0)
			data[0] = (byte) (data[0] | 4);
		if (prefs.getInt("time", 0) == 0)
			data[0] = (byte) (data[0] | 8);
		if (prefs.getInt("hidelastprev", 0) == 0)
			data[0] = (byte) (data[0] | 16);
		if (prefs.getInt("boldevents", 0) == 0)
			data[0] = (byte) (data[0] | 32);
		if (!plus || (prefs.getInt("hidecalagenda", 0) == 0))
			data[0] = (byte) (data[0] | 1 << 6);
		if (!plus || (prefs.getInt("invertgenda", 0) == 0))
			data[0] = (byte) (data[0] | 1 << 7);

		data[1] = (byte) prefs.getInt("day", 0); // which day to put first
		data[2] = (byte) prefs.getInt("weekno", 0); // show or hide week numbers
		data[3] = (byte) prefs.getInt("weekstoshow", 0); // number of rows to show in month display
		data[4] = (byte) (plus ? prefs.getInt("agenda_title_lines", 0) : 0); // number of lines for agenda title
		if (!plus || prefs.getInt("displaydays", 0) == 0)
			data[5] = (byte) (data[5] | 1 << 0);
		if (!plus || prefs.getInt("displaydate", 0) == 0)
			data[5] = (byte) (data[5] | 1 << 1);
		if (prefs.getInt("window", 0) == 0)
			data[5] = (byte) (data[5] | 1 << 2);
		send.addBytes(Pebble.SEND_SETTINGS_KEY, data);
		send.addString(Pebble.SEND_WEEKDS_KEY, prepString(language(ctx), 35));
		// uuid must be a UUID string, as UUID.fromString throws IllegalArgumentException for
		// anything else.
		addToQueue(ctx, UUID.fromString(uuid), send);
	}
}
