/*
 * Drives the calendar picker from the watchface screen. Three calendars are inserted through
 * CalendarStandIn, MainActivity starts on position 1, and the picker the screen starts is built
 * from the captured intent and ticked row by row. The helper list pauses the main activity while
 * the picker runs and resumes it afterwards, which is when the screen counts the stored ticks.
 */
package pridatra.pebblecalendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.CalendarStandIn;
import standin.PebbleStandIn;

public class CalendarsListTest extends Host {

	@Test
	public void theCalendarsRowOpensTheListAndItsTicksAreCountedOnResume() {
		// Rows 0 and 2 are ticked first and row 0 is unticked later, leaving ",3", so the third
		// inserted calendar must carry id 3.
		CalendarStandIn calendars = CalendarStandIn.install();
		for (String name : new String[] { "Home", "Work", "Club" }) {
			ContentValues c = new ContentValues();
			c.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
			c.put(CalendarContract.Calendars.ACCOUNT_NAME, "me");
			calendars.insert(CalendarContract.Calendars.CONTENT_URI, c);
		}
		PebbleStandIn.install(app);
		// Position 1 is the watchface screen, whose preferences file, Pebble.W_FAC_UUID, is the
		// extra checked below.
		start(1);
		// no calendar chosen yet: the screen opens the list by itself
		ShadowActivity.IntentForResult opened = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(2, opened.requestCode);
		assertEquals(Pebble.W_FAC_UUID, opened.intent.getStringExtra("UUID"));
		// list builds the picker from the exact intent the screen sent, ticks rows 0 and 2, and
		// returns the controller so the title can be checked.
		assertEquals(app.getString(R.string.select_calendars), list(opened.intent, 0, 2).get().getTitle());
		TextView count = find(R.id.selectCalendars).findViewById(R.id.text_label);
		// This is read after list resumed the main activity: two ticks give "2 calendars
		// selected".
		assertEquals("2 calendars selected", count.getText().toString());

		find(R.id.selectCalendars).performClick();
		opened = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(2, opened.requestCode);
		// Tapping row 0 again unticks it, leaving only the third calendar.
		list(opened.intent, 0);
		assertEquals("1 calendars selected", count.getText().toString());
		// The leading comma stays even when only one id is stored.
		assertEquals(",3", app.getSharedPreferences(Pebble.W_FAC_UUID, 0).getString("Cals", null));
	}

	/** Opens the list over the screen, taps the given rows' boxes and goes back. */
	private ActivityController<CalendarsListActivity> list(Intent intent, int... rows) {
		// Pausing first lets the resume at the end make the screen recount.
		main.pause();
		ActivityController<CalendarsListActivity> list = Robolectric.buildActivity(CalendarsListActivity.class, intent).setup();
		ListView view = list.get().getListView();
		// All three calendars must be laid out as rows, or getChildAt below would miss one.
		assertEquals(3, view.getChildCount());
		for (int row : rows)
			view.getChildAt(row).findViewById(R.id.CheckBox).performClick();
		// The picker is torn down before the main activity resumes, so the count reads only
		// committed ticks.
		list.pause().stop().destroy();
		main.resume();
		return list;
	}
}
