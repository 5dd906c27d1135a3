/*
 * Tests the watch app and watchface screens. Opening either screen pings its program on the watch,
 * and PebbleStandIn's ack of that ping switches the screen to its installed state. A version reply
 * below 2.10 marks the app as needing an update and asks once, until the user says no. The install
 * buttons hand the bundled pbw, copied to a file, to a viewer and clear the update notification,
 * or they open the store page.
 */
package pridatra.pebblecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PebbleStandIn;

public class WatchScreenTest extends Host {
	PebbleStandIn watch;

	@Before
	public void setUp() {
		watch = PebbleStandIn.install(app);
		pref(Pebble.W_APP_UUID, "Cals", ",1");
		// Both screens have a chosen calendar, so neither opens the calendar list on start.
		pref(Pebble.W_FAC_UUID, "Cals", ",1");
	}

	@Test
	public void bothScreensStayAndTheAckOfTheirPingShowsTheInstalledBlock() {
		start(0);
		assertTrue(shown() instanceof FragmentWatchApp);
		assertInstalled(Pebble.W_APP_UUID, "The Calendar app is installed on your watch.");
		show(1);
		assertTrue(shown() instanceof FragmentWatchface);
		assertInstalled(Pebble.W_FAC_UUID, "The Calendar watchface is installed on your watch.");
	}

	private void assertInstalled(String uuid, String text) {
		// In the installed state the install block is hidden and the update block shown.
		assertEquals(View.GONE, find(R.id.install).getVisibility());
		assertEquals(View.VISIBLE, find(R.id.update).getVisibility());
		assertEquals(text, ((TextView) find(R.id.appInstalled)).getText().toString());
		boolean pinged = false;
		for (PebbleDictionary d : got(watch, uuid))
			pinged |= d.contains(Pebble.SEND_PING);
		assertTrue(pinged);
	}

	@Test
	public void aReplyBelowTwoTenOffersTheUpdateUntilNoIsSaid() {
		start(0);
		TextView installed = find(R.id.appInstalled);
		// 2.9 is below 2.10, so the text says an update is needed and a dialog asks.
		reply(2, 9);
		assertEquals("The Calendar app on your watch needs an update.", installed.getText().toString());
		// Yes starts the pbw install, and the text goes back to installed.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("application/pbw", nextStarted().getType());
		assertEquals("The Calendar app is installed on your watch.", installed.getText().toString());

		reply(2, 9);
		// No is remembered: no dialog is recorded for a later 2.9 reply, though the text still
		// says an update is needed.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		// Clears the recorded dialogs, so dialog() returns null unless a new one is shown.
		ShadowAlertDialog.reset();
		reply(2, 9);
		assertNull(dialog());
		assertEquals("The Calendar app on your watch needs an update.", installed.getText().toString());
		// 2.10 counts as up to date.
		reply(2, 10);
		assertNull(dialog());
		assertEquals("The Calendar app is installed on your watch.", installed.getText().toString());
	}

	private void reply(int major, int minor) {
		PebbleDictionary version = new PebbleDictionary();
		version.addUint8(Pebble.GET_APP_VERSION_MAJOR, (byte) major);
		version.addUint8(Pebble.GET_APP_VERSION_MINOR, (byte) minor);
		// Sent as a request from the watch app with transaction id 1.
		watch.request(UUID.fromString(Pebble.W_APP_UUID), 1, version);
		idle(100);
	}

	@Test
	public void installButtonsOpenTheBundledPbwOrTheStoreListing() throws Exception {
		start(0);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts the update notification directly, so the install click can be seen to cancel it.
		Pebble.updateNotification(app, Pebble.W_APP_UUID);
		assertEquals(1, shadowOf(notifications).size());

		find(R.id.appInstall).performClick();
		Intent pbw = nextStarted();
		assertEquals(Intent.ACTION_VIEW, pbw.getAction());
		assertEquals("application/pbw", pbw.getType());
		try (InputStream bundled = app.getAssets().open("calendarApp.pbw")) {
			// The file the intent points at holds the same content as the bundled asset, compared
			// as strings.
			assertEquals(new String(bundled.readAllBytes()), new String(Files.readAllBytes(new File(pbw.getData().getPath()).toPath())));
		}
		assertEquals(0, shadowOf(notifications).size());
		find(R.id.appReinstall).performClick();
		// Reinstall also hands over a pbw.
		assertEquals("application/pbw", nextStarted().getType());

		find(R.id.openStore).performClick();
		assertEquals(Pebble.W_APP_STORE, nextStarted().getDataString());
	}
}
