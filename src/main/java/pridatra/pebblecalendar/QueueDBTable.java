/*
 * Defines the single SQLite table holding queued messages; rows are read in _id order, and trys
 * starts at 0 as the retry count kept by nackTransaction.
 */
package pridatra.pebblecalendar;

import android.database.sqlite.SQLiteDatabase;

public class QueueDBTable {
	private static final String DATABASE_CREATE = "create table " + "queue" + " (_id integer primary key autoincrement, " + "transactionId integer  null, "
			+ "watchappUuid TEXT null, " + "data TEXT null, " + "trys integer default 0 " + ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// An upgrade drops the table, so any messages still queued are lost.
		database.execSQL("DROP TABLE IF EXISTS " + "queue");
		onCreate(database);
	}
}
