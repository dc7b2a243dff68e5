/*
 * Stores named string parameters in the parameters table, keyed by (set_id, name), and builds the
 * typed getters and putters on the string ones. Reads go through read() and stores through
 * write(); both turn a null set id into the empty set id. write replaces any row with the same
 * key, so a put always overwrites. Subclasses supply the database and set parameterSetId, which
 * chooses the set for the plain calls. The timestamped update can keep a stored value whose
 * timestamp is not older.
 */
package com.welvetix.zoopandroidsdk.commons;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Named parameters stored in SQLite. The plain calls use parameterSetId, the Global calls no set
 * id; null set id and global are the same set. An int name is its decimal text. Without a
 * database, getters give their defaults and puts do nothing.
 */
public abstract class ZoopParameters {

	/**
	 * While this is null, the plain calls read and write the global set.
	 */
	protected String parameterSetId = null;

	public abstract SQLiteDatabase getParameterSQLiteDatabase();

	/**
	 * The set_id column is NOT NULL, so the global set is stored as "" rather than null.
	 */
	private static String setId(String psSetId) {
		return (null == psSetId) ? "" : psSetId;
	}

	/**
	 * Returns null both when no row exists and when the chosen column is null. The timestamped
	 * update reads the name column to tell these two cases apart.
	 */
	private String read(String psSetId, String psName, String psColumn) {
		SQLiteDatabase db = getParameterSQLiteDatabase();
		if (null == db) {
			return null;
		}
		Cursor c = db.query(ZoopAPIDBOpenHelper.TABLE_PARAMETERS, new String[] { psColumn }, "set_id = ? AND name = ?",
				new String[] { setId(psSetId), psName }, null, null, null);
		try {
			// The primary key allows at most one matching row.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private void write(String psSetId, String psName, String psValue, String psTimestamp) {
		SQLiteDatabase db = getParameterSQLiteDatabase();
		if (null == db) {
			ZLog.t("no parameter database, not stored: " + psName);
			return;
		}
		ContentValues row = new ContentValues();
		row.put("set_id", setId(psSetId));
		row.put("name", psName);
		row.put("value", psValue);
		row.put("timestamp", psTimestamp);
		// With REPLACE, the old row is deleted and a new one inserted. A plain put therefore
		// leaves a null timestamp, and a later pbOnlyIfNewer update will overwrite it.
		db.insertWithOnConflict(ZoopAPIDBOpenHelper.TABLE_PARAMETERS, null, row, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public String getStringParameter(String psName) {
		return read(parameterSetId, psName, "value");
	}

	public String getStringParameter(int piName) {
		return getStringParameter(Integer.toString(piName));
	}

	public void putStringParameter(String psName, String psValue) {
		write(parameterSetId, psName, psValue, null);
	}

	public String getGlobalStringParameter(String psName) {
		return read(null, psName, "value");
	}

	public String getGlobalStringParameter(int piName) {
		return getGlobalStringParameter(Integer.toString(piName));
	}

	public void putGlobalStringParameter(String psName, String psValue) {
		write(null, psName, psValue, null);
	}

	public void deleteGlobalParameter(String psName) {
		SQLiteDatabase db = getParameterSQLiteDatabase();
		if (null != db) {
			db.delete(ZoopAPIDBOpenHelper.TABLE_PARAMETERS, "set_id = ? AND name = ?", new String[] { setId(null), psName });
		}
	}

	public boolean getBooleanParameter(String psName, boolean pbDefault) {
		String sValue = getStringParameter(psName);
		// Only "true", in any letter case, gives true; a stored "yes" or "1" gives false.
		return (null == sValue) ? pbDefault : Boolean.parseBoolean(sValue);
	}

	public void putBooleanParameter(String psName, boolean pbValue) {
		putStringParameter(psName, Boolean.toString(pbValue));
	}

	public int getIntParameter(int piName, int piDefault) {
		String sValue = getStringParameter(piName);
		// Surrounding spaces are trimmed. A stored value that is not a number throws
		// NumberFormatException; it does not fall back to the default.
		return (null == sValue) ? piDefault : Integer.parseInt(sValue.trim());
	}

	public Long getLongParameter(String psName) {
		String sValue = getStringParameter(psName);
		return (null == sValue) ? null : Long.valueOf(sValue.trim());
	}

	public long getLongParameter(String psName, long plDefault) {
		Long lValue = getLongParameter(psName);
		return (null == lValue) ? plDefault : lValue;
	}

	public void putLongParameter(String psName, long plValue) {
		putStringParameter(psName, Long.toString(plValue));
	}

	public BigDecimal getBigDecimalParameter(String psName, BigDecimal pbdDefault) {
		String sValue = getStringParameter(psName);
		// BigDecimal keeps the stored scale, so "1.50" compares equal to 1.5 only through
		// compareTo.
		return (null == sValue) ? pbdDefault : new BigDecimal(sValue.trim());
	}

	/**
	 * The names that start with psStart, in the global set when pbGlobal, else in the current set.
	 */
	public String[] getParameterNamesByString(String psStart, boolean pbGlobal) {
		ArrayList<String> names = new ArrayList<String>();
		SQLiteDatabase db = getParameterSQLiteDatabase();
		if (null != db) {
			// The prefix is matched with substr instead of LIKE, so '_' or '%' in psStart match
			// only themselves. For example, "USBV" matches "USBV12216" and "USBV12216P4130", and
			// the names come back sorted.
			Cursor c = db.query(ZoopAPIDBOpenHelper.TABLE_PARAMETERS, new String[] { "name" }, "set_id = ? AND substr(name, 1, ?) = ?",
					new String[] { setId(pbGlobal ? null : parameterSetId), Integer.toString(psStart.length()), psStart }, null, null, "name");
			try {
				while (c.moveToNext()) {
					names.add(c.getString(0));
				}
			} finally {
				c.close();
			}
		}
		// Returns an empty array when there is no database or no name matches.
		return names.toArray(new String[0]);
	}

	/**
	 * Stores the value with its timestamp, in the global set when pbGlobal. With pbOnlyIfNewer, a
	 * stored value keeps its place unless the given timestamp is later than the stored one.
	 */
	public void updateOrInsertParameterWithTimestamp(String psName, String psValue, String psTimestamp, boolean pbGlobal,
			boolean pbOnlyIfNewer) {
		String sSetId = pbGlobal ? null : parameterSetId;
		if (pbOnlyIfNewer && null != read(sSetId, psName, "name")) {
			String sStoredTimestamp = read(sSetId, psName, "timestamp");
			// The timestamps are compared as strings, which orders them by time only when both
			// share one fixed format such as "2015-01-01T00:00:00+0000". An equal timestamp keeps
			// the stored value, and a null stored timestamp lets the new value through.
			if (null != sStoredTimestamp && sStoredTimestamp.compareTo(psTimestamp) >= 0) {
				return;
			}
		}
		write(sSetId, psName, psValue, psTimestamp);
	}
}
