/*
 * Tests the rows of the watch app's settings screen. setUp chooses calendar 1 so position 0 shows
 * its settings, starts the activity, and idles three seconds so the start-up messages are out
 * before any test counts what the watch got. Each test changes a row, idles, and checks the stored
 * preference and the settings message that follows.
 */
package pridatra.pebblecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import standin.PebbleStandIn;

public class SettingsRowsTest extends Host {
	PebbleStandIn watch;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		watch = PebbleStandIn.install(app);
		pref(Pebble.W_APP_UUID, "Cals", ",1");
		prefs = app.getSharedPreferences(Pebble.W_APP_UUID, 0);
		start(0);
		idle(3000);
	}

	private PebbleDictionary lastAtWatch() {
		List<PebbleDictionary> got = got(watch, Pebble.W_APP_UUID);
		// Returns the newest message for the watch app, since got keeps the order of receipt.
		return got.get(got.size() - 1);
	}

	@Test
	public void choosingAnEntrySavesItsPositionAndSendsTheSettings() {
		int before = watch.received.size();
		((Spinner) row(app.getString(R.string.select_color)).findViewById(R.id.spinner_spiner)).setSelection(1);
		idle(1000);
		assertEquals(1, prefs.getInt("color", -1));
		assertTrue(watch.received.size() > before);
		// The lowest bit of the first settings byte follows the colour choice: position 1 leaves
		// it 0.
		assertEquals(0, lastAtWatch().getBytes(Pebble.SEND_SETTINGS_KEY)[0] & 1);
	}

	@Test
	public void aTextFilterIsSavedAndSentOnOkAndLeftOnCancel() {
		// The dialog opens filled with this stored value.
		pref(Pebble.W_APP_UUID, "location", "Ro");
		row("Location contains").performClick();
		AlertDialog edit = dialog();
		EditText input = (EditText) shadowOf(edit).getView();
		assertEquals("Ro", input.getText().toString());
		input.setText("Room 4");
		int before = watch.received.size();
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1000);
		assertEquals("Room 4", prefs.getString("location", null));
		assertEquals("Location contains: Room 4", ((TextView) withText("Location contains").get(0)).getText().toString());
		// OK sends exactly one message, the settings with the weekday line.
		assertEquals(before + 1, watch.received.size());
		assertEquals(Queue.language(app), lastAtWatch().getString(Pebble.SEND_WEEKDS_KEY));

		row("Location contains").performClick();
		edit = dialog();
		((EditText) shadowOf(edit).getView()).setText("Hall");
		edit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(1000);
		assertEquals("Room 4", prefs.getString("location", null));
		// Cancel neither stores the typed text nor sends anything.
		assertEquals(before + 1, watch.received.size());
	}
}
