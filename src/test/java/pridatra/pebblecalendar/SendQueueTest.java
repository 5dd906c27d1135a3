/*
 * Checks how Queue.send drains the queue table through PebbleStandIn's acks and nacks. setUp
 * queues the app's settings and then the watchface's, so two messages wait in that order.
 */
package pridatra.pebblecalendar;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import standin.PebbleStandIn;

public class SendQueueTest extends Host {
	PebbleStandIn watch;

	@Before
	public void setUp() {
		watch = PebbleStandIn.install(app);
		Queue.settings(app, Pebble.W_APP_UUID);
		Queue.settings(app, Pebble.W_FAC_UUID);
	}

	@Test
	public void acksSendTheQueueInOrderAndEmptyIt() {
		Queue.send(app);
		idle(100);
		// After 100 ms only the head has gone out; the next one follows its ack.
		assertEquals(1, watch.received.size());
		idle(300);
		assertEquals(2, watch.received.size());
		assertEquals(Pebble.W_FAC_UUID, watch.received.get(1).uuid.toString().toUpperCase());
		assertEquals(0, queued());
	}

	@Test
	public void nacksRetryTheHeadTwelveTimesThenDropItAndSendTheNext() {
		// Every message is nacked from here on.
		watch.nack = true;
		Queue.send(app);
		idle(100);
		assertEquals(1, watch.received.size());
		idle(500);
		assertEquals(2, watch.received.size());
		idle(60000);
		// Each message is sent twelve times in all and then dropped: index 11 is the app's last
		// try and index 12 the watchface's first.
		assertEquals(24, watch.received.size());
		assertEquals(0, queued());
		assertEquals(Pebble.W_APP_UUID, watch.received.get(11).uuid.toString().toUpperCase());
		assertEquals(Pebble.W_FAC_UUID, watch.received.get(12).uuid.toString().toUpperCase());
	}

	@Test
	public void anAckOrNackOfAnotherMessageEmptiesTheQueue() {
		// An ack for an id no queued message has drops both messages from setUp.
		answer("com.getpebble.action.app.RECEIVE_ACK");
		assertEquals(0, queued());
		Queue.settings(app, Pebble.W_APP_UUID);
		answer("com.getpebble.action.app.RECEIVE_NACK");
		assertEquals(0, queued());
	}

	/** The watch answers an id that no queued message has (they are 1..254). */
	private void answer(String action) {
		app.sendBroadcast(new Intent(action).putExtra("transaction_id", 0));
		idle(1000);
	}
}
