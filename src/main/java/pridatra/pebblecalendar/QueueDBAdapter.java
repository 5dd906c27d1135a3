/*
 * Keeps outgoing watch messages as a first-in first-out table of JSON rows ordered by _id. Callers
 * open the adapter before any other call and close it afterwards. Each row gets a transaction id
 * when added. next sends the head without removing it, and the head leaves only on a matching
 * ackTransaction, on nackTransaction after too many retries, or when empty clears everything.
 */
package pridatra.pebblecalendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.Random;
import java.util.UUID;

import org.json.JSONException;

public class QueueDBAdapter {
	private Context context;
	private SQLiteDatabase db;
	private QueueDBHelper dbHelper;

	public QueueDBAdapter(Context context) {
		this.context = context;
	}

	public QueueDBAdapter open() throws SQLException {
		dbHelper = new QueueDBHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public void addToQueue(String uuid, PebbleDictionary data) {
		Random r = new Random();

		ContentValues values = new ContentValues();
		// Transaction ids fall in 1..254; only the head's id is ever compared, so a repeated id
		// among later rows is never checked.
		values.put("transactionId", 1 + r.nextInt(254));
		values.put("watchappUuid", uuid);
		values.put("data", data.toJsonString());
		db.insert("queue", null, values);
	}

	public boolean ackTransaction(int transactionId) {

		Cursor top = db.query("queue", new String[] { "_id", "transactionId" }, null, null, null, null, "_id", "1");
		boolean result = false;
		// An ACK for any id other than the head's leaves the table unchanged and returns false.
		if (top.moveToFirst() && (transactionId == top.getInt(top.getColumnIndex("transactionId")))) {
			db.delete("queue", "_id=?", new String[] { Integer.toString(top.getInt(top.getColumnIndex("_id"))) });
			result = true;
		}
		top.close();
		return result;
	}

	/**
	 * A matching nack resends the head until trys passes 10, which is 12 sends in all, and then
	 * drops it and sends the next. A nack that does not match the head clears the whole queue.
	 */
	public boolean nackTransaction(int transactionId) {

		Cursor top = db.query("queue", new String[] { "_id", "transactionId", "trys" }, null, null, null, null, "_id", "1");
		boolean result = false;
		if (top.moveToFirst() && (transactionId == top.getInt(top.getColumnIndex("transactionId")))) {
			int trys = top.getInt(top.getColumnIndex("trys"));
			if (trys > 10)
				ackTransaction(transactionId); // I give up
			else {
				ContentValues values = new ContentValues();
				values.put("trys", Integer.toString(trys + 1));
				db.update("queue", values, "_id=?", new String[] { Integer.toString(top.getInt(top.getColumnIndex("_id"))) });
			}
			// Runs after both branches: after a retry the head is the same row again, and after
			// giving up it is the following row.
			next();
			result = true;
		} else
			empty();
		top.close();
		return result;
	}

	public void next() {
		Cursor items;
		try {
			items = db.query("queue", new String[] { "_id", "transactionId", "watchappUuid", "data" }, null, null, null, null, "_id", "1");
			// An empty queue sends nothing, which ends the send chain until Queue.send is called
			// again.
			if (!items.moveToFirst()) {
				items.close();
				return;
			}
			UUID u = UUID.fromString(items.getString(items.getColumnIndex("watchappUuid")));
			// If the stored JSON cannot be parsed, nothing is sent and the row stays at the head.
			PebbleDictionary data = PebbleDictionary.fromJson(items.getString(items.getColumnIndex("data")));
			int t = items.getInt(items.getColumnIndex("transactionId"));
			PebbleKit.sendDataToPebbleWithTransactionId(context, u, data, t);
			items.close();
		} catch (final JSONException e) {
		}
	}

	public void empty() {
		db.delete("queue", null, null);
	}
}
