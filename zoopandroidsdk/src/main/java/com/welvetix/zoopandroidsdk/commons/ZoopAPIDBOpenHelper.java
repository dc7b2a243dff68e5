package com.welvetix.zoopandroidsdk.commons;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK database: the parameter table and the log table. One helper per application context
 * given to ZoopCommons.
 */
public class ZoopAPIDBOpenHelper extends SQLiteOpenHelper {

	public static final String TABLE_PARAMETERS = "parameters";
	public static final String TABLE_LOG = "log";

	private static ZoopAPIDBOpenHelper instance = null;

	private final Context context;

	public static synchronized ZoopAPIDBOpenHelper getInstance() {
		Context context = ZoopCommons.getApplicationContext();
		if (null == instance || instance.context != context) {
			if (null != instance) {
				instance.close();
			}
			instance = new ZoopAPIDBOpenHelper(context);
		}
		return instance;
	}

	private ZoopAPIDBOpenHelper(Context context) {
		super(context, "zoopapi.db", null, 1);
		this.context = context;
	}

	public SQLiteDatabase getDB() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Global parameters have the empty set id, so (set_id, name) stays unique for them too.
		db.execSQL("CREATE TABLE " + TABLE_PARAMETERS + " (set_id TEXT NOT NULL, name TEXT NOT NULL, value TEXT,"
				+ " timestamp TEXT, PRIMARY KEY (set_id, name))");
		db.execSQL("CREATE TABLE " + TABLE_LOG + " (time INTEGER, unique_id TEXT, level INTEGER, code INTEGER, text TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
