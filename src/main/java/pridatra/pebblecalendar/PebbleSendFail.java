/*
 * Handles a NACK from the watch by waiting 500 ms, then letting nackTransaction retry the head,
 * drop it after repeated failures, or clear the queue on a mismatch.
 */
package pridatra.pebblecalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class PebbleSendFail extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		final int transactionId = intent.getIntExtra("transaction_id", -1);
		if (transactionId == -1)
			return;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				QueueDBAdapter q = new QueueDBAdapter(context);
				q.open();
				q.nackTransaction(transactionId);
				q.close();
			}
		}, 500L);
	}

}
