package com.welvetix.zoopandroidsdk.commons;

import android.content.Context;

/**
 * Keeps the application context for the commons layer (the database lives in it).
 */
public class ZoopCommons {

	private static Context applicationContext = null;

	public static void initialize(Context pApplicationContext) {
		applicationContext = pApplicationContext;
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}
}
