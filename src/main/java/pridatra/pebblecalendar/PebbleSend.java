/*
 * Drives the outgoing queue. A broadcast without transaction_id sends the head. An ACK matching
 * the head removes it and sends the next after 300 ms, and any other ACK empties the queue.
 */
package pridatra.pebblecalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class PebbleSend extends BroadcastReceiver {
	Context ctx;

	@Override
	public void onReceive(Context context, Intent intent) {

		int transactionId = intent.getIntExtra("transaction_id", -1);
		ctx = context;
		final QueueDBAdapter q = new QueueDBAdapter(ctx);
		q.open();
		if (transactionId == -1)
			next(q);
		else if (q.ackTransaction(transactionId))
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					next(q);
				}
			}, 300L);
		else {
			q.empty();
			q.close();
		}
	}

	private void next(QueueDBAdapter q) {
		q.next();
		q.close();
	}
}
