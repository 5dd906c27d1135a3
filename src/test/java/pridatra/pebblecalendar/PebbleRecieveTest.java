/*
 * Feeds watch requests through PebbleStandIn.request and checks how the phone answers: the acks by
 * transaction id, the messages per program, the queue table afterwards, and the update
 * notification. setUp puts one free timed event an hour ahead in calendar 1 and chooses that
 * calendar for the watchface, so a full request yields settings, one month, the event and a
 * closing message. Each test idles five seconds so the queued sends and their acks run to the end.
 */
package pridatra.pebblecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

import standin.CalendarStandIn;
import standin.PebbleStandIn;

public class PebbleRecieveTest extends Host {
	PebbleStandIn watch;

	@Before
	public void setUp() {
		CalendarStandIn calendars = CalendarStandIn.install();
		// An hour ahead, so the event is still upcoming when the agenda is built.
		long soon = System.currentTimeMillis() + 3600000L;
		// free: with its filters never chosen, Queue keeps timed, free events only
		event(calendars, 1, "Lunch", soon, soon + 3600000L, false, 1);
		watch = PebbleStandIn.install(app);
		// Calendar 1 holds the event and is the only calendar chosen for the watchface.
		pref(Pebble.W_FAC_UUID, "Cals", ",1");
	}

	@Test
	public void aRequestIsAckedAndAnsweredWithSettingsMonthAndAgendaInThatOrder() {
		Calendar now = Calendar.getInstance();
		// Key 1 packs the month as (year - 1900) * 100 + zero-based month, e.g. March 2026 gives
		// 126 * 100 + 2 = 12602.
		PebbleDictionary ask = ask(1, (now.get(Calendar.YEAR) - 1900) * 100 + now.get(Calendar.MONTH));
		ask.addUint8(2, (byte) 1);
		ask.addUint8(3, (byte) 5);
		ask.addUint8(4, (byte) 2);
		ask.addUint8(5, (byte) 10);
		// 17 is the transaction id, and the phone's ack must carry the same one.
		watch.request(UUID.fromString(Pebble.W_FAC_UUID), 17, ask);
		idle(5000);
		assertEquals(Arrays.asList(17), watch.acksFromPhone);
		List<PebbleDictionary> got = got(watch, Pebble.W_FAC_UUID);
		// The four messages come in order: settings, the month's days, the Lunch event, and a
		// closing message whose length field is 0.
		assertEquals(4, got.size());
		assertTrue(got.get(0).contains(Pebble.SEND_SETTINGS_KEY));
		assertTrue(got.get(1).contains(Pebble.SEND_EVENT_DAYS_DATA_KEY));
		assertEquals("Lunch", got.get(2).getString(Pebble.SEND_EVENT_DETAILS_TITLELINE_KEY));
		assertEquals(0L, (long) got.get(3).getUnsignedIntegerAsLong(Pebble.SEND_EVENT_DETAILS_LENGTH_KEY));
		// PebbleStandIn acked every message, so no row is left in the queue.
		assertEquals(0, queued());
	}

	@Test
	public void aProgramWithoutItsVersionGetsTheUpdateNotificationAndNoData() {
		// Only key 1 is sent, without the keys 2 to 5 of the first test; in the same packing,
		// 12611 is December 2026.
		watch.request(UUID.fromString(Pebble.W_FAC_UUID), 3, ask(1, 12611));
		idle(5000);
		assertEquals(Arrays.asList(3), watch.acksFromPhone);
		// The request is still acked, but nothing is sent to the watch.
		assertEquals(0, watch.received.size());
		assertEquals(0, queued());
		// The notification id is derived from the program's UUID, so each program has its own
		// notification.
		Notification update = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Pebble.notificationID(Pebble.W_FAC_UUID));
		assertEquals("application/pbw", shadowOf(update.contentIntent).getSavedIntent().getType());
		assertEquals("calendarWatch.pbw", shadowOf(update.contentIntent).getSavedIntent().getData().getLastPathSegment());
	}

	@Test
	public void unknownProgramsAndTheAgendaFaceWithoutPlusGetNoAnswer() {
		// A random UUID matches no known program, and the agenda face is known but Calendar Plus
		// isn't installed, so neither request is acked.
		watch.request(UUID.randomUUID(), 4, ask(2, 1));
		watch.request(UUID.fromString(Pebble.W_AGE_UUID), 5, ask(2, 1));
		idle(5000);
		assertEquals(0, watch.acksFromPhone.size());
		assertEquals(0, watch.received.size());
	}
}
