package com.melvetro.batterysaver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The battery level records, one row a minute. The context is only used once the database is
 * opened, so the helper can be made in a field initialiser.
 */
public class BatteryUsesDatabase extends SQLiteOpenHelper {
	private static final String TABLE = "records";

	public BatteryUsesDatabase(Context context) {
		super(context, "battery_uses.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, charge_level TEXT, idle_level TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public void saveRecord(BatteryLevelRecord record) {
		ContentValues values = new ContentValues();
		values.put("charge_level", record.getChargeLevel());
		values.put("idle_level", record.getIdleLevel());
		getWritableDatabase().insert(TABLE, null, values);
	}

	/** Every record in the order saved, the newest last. */
	public List<BatteryLevelRecord> loadRecords() {
		List<BatteryLevelRecord> records = new ArrayList<BatteryLevelRecord>();
		Cursor cursor = getReadableDatabase().query(TABLE,
				new String[] { "charge_level", "idle_level" }, null, null, null, null, "id");
		while (cursor.moveToNext()) {
			records.add(new BatteryLevelRecord(cursor.getString(0), cursor.getString(1)));
		}
		cursor.close();
		return records;
	}
}
