package pridatra.pebblecalendar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database and its table are both named "queue".
 */
public class QueueDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "queue";
	private static final int DATABASE_VERSION = 1;

	public QueueDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
		QueueDBTable.onCreate(database);
	}

	// Method is called during an upgrade of the database,
	// e.g. if you increase the database version
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		QueueDBTable.onUpgrade(database, oldVersion, newVersion);
	}
}
