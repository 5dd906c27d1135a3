/*
 * Lists every calendar the Calendars provider returns as a row with its name, its account and a
 * check box. onCreate queries the provider and binds the rows through a SimpleCursorAdapter whose
 * ViewBinder handles only the check box. Each tick calls choose, which rereads the ids through
 * chosen, edits them and commits them back. The preferences are the only shared state and are
 * reread on every bind, so a row always shows what is stored rather than a copy held by the
 * activity.
 */
package pridatra.pebblecalendar;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the phone's calendars, one box each. The chosen ids are kept in "Cals" of the watch
 * program's preferences (extra "UUID"), each after a comma (",3,7"), as Settings and Queue read
 * them.
 */
public class CalendarsListActivity extends ListActivity {
	/**
	 * Set once in onCreate from the intent and used as the preferences file name by chosen and
	 * choose.
	 */
	String uuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendars);
		uuid = getIntent().getStringExtra("UUID");
		// There is no selection, argument or sort order, so every calendar of every account is
		// listed in the provider's order; _ID must be in the projection because
		// SimpleCursorAdapter needs an _id column.
		Cursor cals = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
				new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.ACCOUNT_NAME },
				null, null, null);
		// The three columns map in order onto the three views. Flag 0 registers no content
		// observer, so calendars added while the list is open don't appear.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.row_calendars_activity, cals,
				new String[] { CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars._ID },
				new int[] { R.id.calName, R.id.accountName, R.id.CheckBox }, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int column) {
				// Returning false leaves the name and account text views to the adapter's default
				// binding.
				if (view.getId() != R.id.CheckBox)
					return false;
				// The _ID column is read as text, e.g. "3", so it compares with the comma-split
				// strings stored in "Cals".
				final String id = cursor.getString(column);
				CheckBox box = (CheckBox) view;
				// a recycled row keeps its old listener, which must not fire for this calendar
				box.setOnCheckedChangeListener(null);
				// The preferences are read again for every row that is bound.
				box.setChecked(chosen().contains(id));
				box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton box, boolean checked) {
						// The id is captured for this binding, so a tick changes the calendar this
						// row was last bound to.
						choose(id, checked);
					}
				});
				// Returning true tells the adapter this view is bound and must not be set again.
				return true;
			}
		});
		setListAdapter(adapter);
	}

	/**
	 * Splits on commas: ",3,7" gives ["", "3", "7"] and a missing key gives [""]. It is wrapped in
	 * a new ArrayList because the list from Arrays.asList can't grow or shrink.
	 */
	private ArrayList<String> chosen() {
		return new ArrayList<String>(Arrays.asList(getSharedPreferences(uuid, Context.MODE_PRIVATE).getString("Cals", "").split(",")));
	}

	/**
	 * Removing before adding keeps each id at most once, and a re-ticked id moves to the end. For
	 * example, ",3,7" with 3 unticked stores ",7", and ticking 5 after that stores ",7,5".
	 */
	private void choose(String id, boolean checked) {
		ArrayList<String> ids = chosen();
		ids.remove(id);
		if (checked)
			ids.add(id);
		String cals = "";
		for (String i : ids)
			if (i.length() > 0)
				cals += "," + i;
		// commit writes synchronously, so the next chosen call, in any row's bind, already sees
		// the change.
		getSharedPreferences(uuid, Context.MODE_PRIVATE).edit().putString("Cals", cals).commit();
	}
}
