/*
 * Checks the help screen and the views it shows for each Pebble state: no Pebble app, a watch that
 * isn't connected, and a Pebble app without app messages. Each state has an error text and a
 * button that starts the store or the Pebble app. assertShows compares all six state views at
 * once, so each case also proves the other views are hidden.
 */
package pridatra.pebblecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.util.Locale;

import org.junit.Test;

import standin.PebbleStandIn;

public class HelpTest extends Host {

	/**
	 * The ids passed in must be visible and every other id in all must not be; the resource name
	 * labels a failing assertion.
	 */
	private void assertShows(int... visible) {
		int[] all = { R.id.errorNoPebble, R.id.installApp, R.id.errorNoWatch, R.id.connectWatch, R.id.errorUpdate, R.id.updateWatch };
		for (int id : all) {
			boolean expected = false;
			for (int v : visible)
				expected |= v == id;
			assertEquals(app.getResources().getResourceName(id), expected, find(id).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void withoutThePebbleAppTheAppScreenGivesWayToHelpThatOffersTheStore() {
		// PebbleStandIn isn't installed here, so position 0 gives way to the help screen.
		start(0);
		assertTrue(shown() instanceof FragmentHelp);
		assertShows(R.id.errorNoPebble, R.id.installApp);
		// There is exactly one row with the usage FAQ text and no translation row in the default
		// locale.
		assertEquals(1, withText(app.getString(R.string.faq_use)).size());
		assertEquals(0, withText(app.getString(R.string.faq_translate)).size());

		find(R.id.installApp).performClick();
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.getpebble.android", store.getDataString());
	}

	@Test
	public void aDisconnectedWatchOrAnAppWithoutAppMessagesOpensThePebbleApp() {
		PebbleStandIn.install(app);
		// These flags are set after install, and the screen reads them when it checks the Pebble
		// state.
		PebbleStandIn.connected = false;
		start(3);
		assertShows(R.id.errorNoWatch, R.id.connectWatch);
		find(R.id.connectWatch).performClick();
		assertEquals(PebbleStandIn.PACKAGE, nextStarted().getComponent().getPackageName());

		PebbleStandIn.connected = true;
		PebbleStandIn.appMessages = false;
		// Pausing and resuming makes the screen check the Pebble state again with the new flags.
		main.pause().resume();
		assertShows(R.id.errorUpdate, R.id.updateWatch);
		find(R.id.updateWatch).performClick();
		assertEquals(PebbleStandIn.PACKAGE, nextStarted().getComponent().getPackageName());
	}

	@Test
	public void otherLanguagesSeeTheTranslationEntry() {
		Locale before = Locale.getDefault();
		// A locale other than the default brings up the translation entry; German is one such
		// locale.
		Locale.setDefault(Locale.GERMAN);
		try {
			start(3);
			assertEquals(1, withText(app.getString(R.string.faq_translate)).size());
		} finally {
			// The default is restored even when an assertion fails, because Locale's default is
			// shared by the whole JVM.
			Locale.setDefault(before);
		}
	}
}
