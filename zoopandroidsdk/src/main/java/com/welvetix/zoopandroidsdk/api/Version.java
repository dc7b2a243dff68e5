package com.welvetix.zoopandroidsdk.api;

/**
 * The build number shown in ZoopAPI.getVersion().
 */
public class Version {

	public static int getBuildNumber() {
		return 75;
	}
}
