/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which can't be
 * had here. It is not the real provider: it keeps calendars and single (not repeating) events in
 * an SQLite database of its own, one instance per event, and answers the queries this app makes
 * on CalendarContract.Calendars and CalendarContract.Instances (instances/when/<begin>/<end>),
 * running the caller's selection and sort order as given. Inserting into calendars or events is
 * how the start command and tests add data.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.List;
import java.util.TimeZone;

import org.robolectric.Robolectric;

/**
 * Stores everything in an in-memory SQLite database made in onCreate, so the data lasts only as
 * long as this provider instance. Each inserted event is stored directly as its one instance row,
 * with day() filling in the Julian start and end days.
 */
public class CalendarStandIn extends ContentProvider {
	private static final long DAY = 86400000L;
	/** The Julian day of 1970-01-01. */
	private static final int EPOCH_JULIAN_DAY = 2440588;
	private SQLiteDatabase db;

	public static CalendarStandIn install() {
		return Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT)");
		db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
				+ " eventLocation TEXT, \"begin\" INTEGER, \"end\" INTEGER, allDay INTEGER DEFAULT 0, availability INTEGER DEFAULT 0,"
				+ " startDay INTEGER, startMinute INTEGER, endDay INTEGER, endMinute INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.get(0).equals("calendars"))
			return db.query("calendars", projection, selection, args, null, null, sortOrder);
		if (path.size() == 4 && path.get(0).equals("instances") && path.get(1).equals("when")) {
			// the instances that overlap the span, then the caller's own selection
			String span = "\"begin\" < ? AND \"end\" > ?";
			String[] all = new String[2 + (args == null ? 0 : args.length)];
			all[0] = path.get(3);
			all[1] = path.get(2);
			if (args != null)
				System.arraycopy(args, 0, all, 2, args.length);
			return db.query("instances", projection, selection == null ? span : span + " AND (" + selection + ")", all, null, null, sortOrder);
		}
		throw new IllegalArgumentException("not served by the stand-in: " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		if (table.equals("calendars"))
			return ContentUris.withAppendedId(uri, db.insertOrThrow("calendars", null, values));
		if (!table.equals("events"))
			throw new IllegalArgumentException("not served by the stand-in: " + uri);
		ContentValues instance = new ContentValues(values);
		long begin = instance.getAsLong(CalendarContract.Events.DTSTART), end = instance.getAsLong(CalendarContract.Events.DTEND);
		boolean allDay = Integer.valueOf(1).equals(instance.getAsInteger(CalendarContract.Events.ALL_DAY));
		instance.remove(CalendarContract.Events.DTSTART);
		instance.remove(CalendarContract.Events.DTEND);
		instance.put("begin", begin);
		instance.put("end", end);
		day(instance, "start", begin, allDay);
		day(instance, "end", end, allDay);
		return ContentUris.withAppendedId(uri, db.insertOrThrow("instances", null, instance));
	}

	/** Julian day and minute of the day: local time for timed events, UTC for all-day ones. */
	private static void day(ContentValues row, String prefix, long millis, boolean allDay) {
		long local = millis + (allDay ? 0 : TimeZone.getDefault().getOffset(millis));
		row.put(prefix + "Day", Math.floorDiv(local, DAY) + EPOCH_JULIAN_DAY);
		row.put(prefix + "Minute", Math.floorMod(local, DAY) / 60000);
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, while the real calendar provider reports a MIME type for its
		// tables.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Deletes nothing and always returns 0, unlike the real provider, which removes the
		// matching rows; update below does the same.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
