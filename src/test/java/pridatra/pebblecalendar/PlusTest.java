/*
 * Covers the Calendar Plus upgrade paths. Without Plus, the agenda screen shows only its heading
 * and an upgrade row, and that row opens the store, or the web listing when no store app takes the
 * market link. Plus-only choices ask to upgrade and leave the stored value alone. After
 * installPlus, the agenda settings appear and the same choices open without a dialog.
 */
package pridatra.pebblecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import standin.PebbleStandIn;

public class PlusTest extends Host {

	@Test
	public void withoutPlusTheAgendaScreenOffersTheUpgrade() {
		PebbleStandIn.install(app);
		start(2);
		// Only two children sit below appsettings, with no calendar or agenda settings.
		assertEquals(2, ((ViewGroup) find(R.id.appsettings)).getChildCount());
		assertEquals(app.getString(R.string.agendaface), ((TextView) find(R.id.heading)).getText().toString());
		row("Calendar Plus").performClick();
		assertEquals("market://details?id=pridatra.pebblecalendar2", nextStarted().getDataString());
	}

	@Test
	public void withoutAStoreAppTheUpgradeRowOpensTheWebListing() {
		PebbleStandIn.install(app);
		start(2);
		// With checkActivities on, starting an intent that no activity resolves throws, so the
		// market link fails here.
		shadowOf(app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=pridatra.pebblecalendar2"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.View";
		// Only the http listing resolves, to the activity named browser.View.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		row("Calendar Plus").performClick();
		assertEquals(web.getDataString(), nextStarted().getDataString());
	}

	@Test
	public void withoutPlusAPlusOnlyChoiceAsksToUpgradeAndKeepsItsValue() {
		PebbleStandIn.install(app);
		pref(Pebble.W_APP_UUID, "Cals", ",1");
		// Display-days position 1 is stored before the screen opens.
		pref(Pebble.W_APP_UUID, "displaydays", 1);
		start(0);
		Spinner days = row(app.getString(R.string.select_displaydays)).findViewById(R.id.spinner_spiner);
		// Without Plus the spinner shows position 0 although 1 is stored.
		assertEquals(0, days.getSelectedItemPosition());
		row(app.getString(R.string.select_displaydays)).performClick();
		assertEquals(app.getString(R.string.upgrade_title), shadowOf(dialog()).getTitle().toString());
		// Accepting opens the store listing; idle(0) runs the click's posted work.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("market://details?id=pridatra.pebblecalendar2", nextStarted().getDataString());
		// The stored 1 is unchanged by the dialog.
		assertEquals(1, app.getSharedPreferences(Pebble.W_APP_UUID, 0).getInt("displaydays", -1));
	}

	@Test
	public void withPlusTheAgendaSettingsShowAndPlusOnlyChoicesOpen() {
		installPlus();
		PebbleStandIn.install(app);
		// Both screens have a chosen calendar, so neither opens the calendar list on its own.
		pref(Pebble.W_AGE_UUID, "Cals", ",1");
		pref(Pebble.W_APP_UUID, "Cals", ",1");
		pref(Pebble.W_APP_UUID, "displaydays", 1);
		start(2);
		assertTrue(shown() instanceof FragmentAgendaface);
		assertEquals(1, withText(app.getString(R.string.agenda_settings)).size());
		assertEquals("1 calendars selected", ((TextView) find(R.id.selectCalendars).findViewById(R.id.text_label)).getText().toString());
		// The upgrade row is gone once Plus is installed.
		assertEquals(0, withText("Calendar Plus").size());

		show(0);
		Spinner days = row(app.getString(R.string.select_displaydays)).findViewById(R.id.spinner_spiner);
		// With Plus the stored position 1 is shown as it is.
		assertEquals(1, days.getSelectedItemPosition());
		row(app.getString(R.string.select_displaydays)).performClick();
		// There is no upgrade dialog: ShadowAlertDialog has recorded none in this test.
		assertNull(dialog());
	}
}
