/*
 * Handles requests from the watch. It first checks the app UUID, then acknowledges the transaction
 * and parses the JSON dictionary. Unless Pebble.needsUpdate ends the request, it queues a reply
 * for each request key present, and Queue.send then starts transmission.
 */
package pridatra.pebblecalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.UUID;

import org.json.JSONException;

public class PebbleRecieve extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		UUID receivedUuid = (UUID) intent.getSerializableExtra("uuid");

		String uuid = Pebble.getUUIDString(receivedUuid);
		if ((uuid == null) || ((uuid == "F7AAF1DD-889B-49CB-93DD-D2E36E8FE164") && !Pebble.plus(context)))
			return;

		// The pebble app is asking us for data, so acknowledge the request right away
		int transactionId = intent.getIntExtra("transaction_id", -1);
		// A missing transaction_id gives -1, so the message is neither acknowledged nor answered.
		if (transactionId != -1) {
			PebbleKit.sendAckToPebble(context, transactionId);
			final String jsonData = intent.getStringExtra("msg_data");
			if (jsonData != null && !jsonData.isEmpty()) {
				try {
					final PebbleDictionary data = PebbleDictionary.fromJson(jsonData);
					if (Pebble.needsUpdate(context, uuid, data))
						return;
					else {
						if (data.contains(Pebble.GET_SETTINGS))
							Queue.settings(context, uuid);
						if (data.contains(Pebble.GET_EVENT_DAYS))
							Queue.event_days(context, receivedUuid, data);
						if (data.contains(Pebble.GET_EVENT_DETAILS))
							Queue.event_details(context, receivedUuid, data);
						// Called once after all three checks, so the replies for several keys in
						// one request go out together, in the order they were queued.
						Queue.send(context);
					}
				} catch (final JSONException e) {
				}
			}
		}
	}
}
