/*
 * Writes each SDK log entry to Android's Log under the tag ZoopSDK. When a logging database has
 * been set, it also inserts the entry as a row of the log table holding time, unique id, level,
 * code and text. All public calls except the local ones go through log(), which builds the entry
 * text and swallows every exception. The database and unique id are static state shared by all
 * callers. Entries written before setLoggingDB reach Log only.
 */
package com.welvetix.zoopandroidsdk.commons;

import android.content.ContentValues;
import android.util.Log;

import java.util.Arrays;

/**
 * SDK logging. Every entry goes to android.util.Log; once a logging database is set, traces,
 * warnings and errors are also stored in its log table. The local calls go to Log only. Logging
 * never throws.
 */
public class ZLog {

	private static final String TAG = "ZoopSDK";

	private static ZoopAPIDBOpenHelper loggingDB = null;

	private static String loggingUniqueId = null;

	public static void setLoggingDB(ZoopAPIDBOpenHelper pLoggingDB) {
		loggingDB = pLoggingDB;
	}

	public static void setLoggingUniqueId(String pLoggingUniqueId) {
		loggingUniqueId = pLoggingUniqueId;
	}

	public static void t(String sText) {
		log(Log.INFO, 0, sText, null);
	}

	/**
	 * The values are joined by Arrays.toString, so t(5, "a", 2) logs "5 [a, 2]".
	 */
	public static void t(int iCode, Object... values) {
		log(Log.INFO, iCode, join(values), null);
	}

	public static void warning(int iCode, Object... values) {
		log(Log.WARN, iCode, join(values), null);
	}

	public static void error(String sText, Exception e) {
		log(Log.ERROR, 0, sText, e);
	}

	public static void exception(int iCode, Exception e) {
		log(Log.ERROR, iCode, "", e);
	}

	public static void localTrace(long lCode) {
		try {
			Log.i(TAG, Long.toString(lCode));
		} catch (Exception ignored) {
		}
	}

	public static void localException(long lCode, Exception e) {
		try {
			Log.e(TAG, Long.toString(lCode), e);
		} catch (Exception ignored) {
		}
	}

	/**
	 * A null or empty values array gives "", not "[]".
	 */
	private static String join(Object[] values) {
		return (null == values || 0 == values.length) ? "" : Arrays.toString(values);
	}

	private static void log(int iLevel, long lCode, String sText, Exception e) {
		try {
			// The stack trace is appended after the text, and the same text is stored in the
			// database row.
			String sEntry = (null == e) ? sText : sText + " " + Log.getStackTraceString(e);
			Log.println(iLevel, TAG, lCode + " " + sEntry);
			// The field is copied once, so the null check and the insert use the same helper even
			// if setLoggingDB runs on another thread in between.
			ZoopAPIDBOpenHelper db = loggingDB;
			if (null != db) {
				ContentValues row = new ContentValues();
				row.put("time", System.currentTimeMillis());
				// This stays null in the row until setLoggingUniqueId has been called.
				row.put("unique_id", loggingUniqueId);
				row.put("level", iLevel);
				row.put("code", lCode);
				row.put("text", sEntry);
				db.getDB().insert(ZoopAPIDBOpenHelper.TABLE_LOG, null, row);
			}
		} catch (Exception ignored) {
		}
	}
}
