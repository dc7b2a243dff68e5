package com.welvetix.zoopandroidsdk;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.ZLog;
import com.welvetix.zoopandroidsdk.commons.ZoopAPIDBOpenHelper;
import com.welvetix.zoopandroidsdk.commons.ZoopCommons;

/**
 * 
 * The ZoopAPI class is used to initialize and check the correct functioning of the SDK. Note: Calling check() after initialization is strongly recommended.
 * 
 *
 */
public class ZoopAPI {
	/**
	 * All initialize variants set this, and check() tests nothing else.
	 */
	static Boolean initialized = false;
	public static int port;
	public static String ip;
	public static String sMarketplaceId = null;
	public static String sPublishableKey = null;
	public static String sSellerId = null;
	public static String macAddress;
	public static Context applicationContext = null;
	private static byte applicationId=-1;
	
	/**
	 * This method initializes the SDK but needs to be called before any other method. Note: Calling check() after initialization is strongly recommended.
	 * 
	 * <p>
	 * Parameters for application:
	 * <li>sSellerId = MD5 of your e-mail</li>
	 * <li>sPublishableKey = Access key</li> 
	 * <li>sMarketplaceId = MD5 of your URL prefix</li>
	 * <p>
	 * 
	 * @param activity Application to be used
	 * @throws Exception the exception
	 */
	public static void initialize(Application activity,String marketplaceId, String sellerId, String publishableKey) throws Exception {
		// This overload stores the credentials. Unlike initialize(Application), it does not set up
		// ZoopCommons, the log database or API parameters.
		initialized = true;
		sMarketplaceId = marketplaceId;
		sPublishableKey = publishableKey;
		sSellerId = sellerId;
		macAddress = "00:11:A6:08:5E:30";
		applicationContext = activity;
		setApplicationContext(activity);
	}
	
	/**
	 * This method initializes the SDK but needs to be called before any other method. Note: Calling check() after initialization is strongly recommended.
	 * 
	 * @param activity Application to be used
	 * @throws Exception the exception
	 */
	public static void initialize(Application activity) throws Exception {
		ZLog.t("Zoop initialized");
		initialized = true;
		applicationContext = activity;
		setApplicationContext(activity);
		// The context must be stored first, because it is passed back through
		// getApplicationContext().
		ZoopCommons.initialize(getApplicationContext());
		
		ZLog.setLoggingDB(ZoopAPIDBOpenHelper.getInstance());
		APIParameters.getInstance().processAPIParametersInitialization(null);
	}

	/**
	 *  Returns the application context.
	 * @return application context
	 */
	public static Context getApplicationContext() {
		return applicationContext;
	}

	/**
	 *
	 * @param applicationContext SDK sets the default application context.
     */
	public static void setApplicationContext(Context applicationContext) {
		ZoopAPI.applicationContext = applicationContext;
	}

	/**
	 * This method check if initialize was called and done its job
	 * 
	 * @throws Exception the exception
	 */
	public static void check() throws Exception {
		ZLog.t("Zoop checking...");
		if (false == initialized.booleanValue()) {
			ZLog.t("could not check. Not initialized yet.");
			throw new Exception("ZoopAPI not properly initialized");
		}
		ZLog.t("checked!");
	}

	/**
	 * Same setup as initialize(Application), plus the application id and a client id that persists
	 * across runs.
	 */
	public static void basicInitialize(Application pApplication, byte pIdentifiedZoopAndroidSDKApplicationId) throws Exception {
		applicationContext = pApplication;
		initialized = true;
		applicationId=pIdentifiedZoopAndroidSDKApplicationId;
		// Read up front so both branches below can use it as the logging unique id.
		String androidId = Settings.Secure.getString(applicationContext.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		ZoopCommons.initialize(getApplicationContext());
		ZLog.setLoggingDB(ZoopAPIDBOpenHelper.getInstance());

		APIParameters.getInstance().processAPIParametersInitialization(null);

		Long clientId = APIParameters.getInstance().getLongParameter("clientId");
		// Device details are logged only on the first run, when no client id is stored yet.
		if (null == clientId) {
			// The application id fills the top byte and the current millis fill the rest. Id 3
			// gives 216172782113783808 plus the time. A negative id sign-extends, so the client id
			// is negative.
			long newClientId = ((long) applicationId) << 56;
			newClientId = newClientId + (System.currentTimeMillis());
			APIParameters.getInstance().putLongParameter("clientId", newClientId);
			ZLog.setLoggingUniqueId(androidId);
			ZLog.t(677356, Long.toString(newClientId)); // logcodes.AUI_CLIENT_ID_UNIQUE_ANDROID_ID
			ZLog.t(677350, Build.VERSION.INCREMENTAL, Build.VERSION.SDK_INT); // logcodes.AUI_DEVICEINFO_VERSION_AND_SDK
			ZLog.t(677358, Build.VERSION.CODENAME); // logcodes.AUI_DEVICEINFO_OSCODENAME
			ZLog.t(677360, Build.MANUFACTURER); // logcodes.AUI_DEVICEINFO_MANUFACTURER
			ZLog.t(677359, Build.MODEL); // logcodes.AUI_DEVICEINFO_MODEL
			ZLog.t(677351, Build.HARDWARE); // logcodes.AUI_DEVICEINFO_HARDWARE
			ZLog.t(677352, Build.BRAND); // logcodes.AUI_DEVICEINFO_BRAND
			ZLog.t(677353, Build.DEVICE); // logcodes.AUI_DEVICEINFO_DEVICE
			ZLog.t(677354, Build.FINGERPRINT); // logcodes.AUI_DEVICEINFO_FINGERPRINT
			ZLog.t(677355, Build.ID); // logcodes.AUI_DEVICEINFO_ID
			ZLog.t(677382, androidId); // logcodes.AUI_ANDROID_ID
		} else {
			ZLog.setLoggingUniqueId(androidId);
		}
	}

	public static void resetApplicationContext(Context pApplicationContext) {
		ZoopAPI.applicationContext = pApplicationContext;
	}
	public static String getVersion() {
		return "Zoop Android SDK 1.9.1_b75_api5";
	}
}
