/*
 * Keeps API-provided settings in a singleton that reads and writes them through the ZoopParameters
 * base, using the database from ZoopAPIDBOpenHelper. A per-build flag, named by appending the
 * build number to a base name, decides whether a fixed seed table is written. The read-only check
 * reports that flag without changing it, while processAPIParametersInitialization sets it and then
 * inserts the seed rows. updateAPIParameters fetches settings changed since a stored timestamp,
 * upserts each item, and stores the newest timestamp in seconds so the next call asks only for
 * later changes.
 */
package com.welvetix.zoopandroidsdk.commons;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.welvetix.zoopandroidsdk.api.Version;
import com.welvetix.zoopandroidsdk.sessions.ZoopSessionsPayments;

import java.util.Date;

import org.json.JSONObject;

/**
 * Class to facilitate the management of API provided parameters
 */

public class APIParameters extends ZoopParameters{

    private static APIParameters instance = null;

    /**
     * Created on the first call; every later call returns the same object.
     */
    public static APIParameters getInstance() {
        if ( null == instance ) {
            instance = new APIParameters();
        }
        return instance;
    }

    /**
     * Returns true if the parameters were not yet initialized for the current build number
     */
    public boolean checkIfAPIParametersFullInitializationIsNeeded() {
        return getParameterBooleanTrueIfNewVersionReadOnly("newVersionAPIParameters");
    }

    /**
     * Only updates the parameterSetId
     */
    public void resetSetId( String psParametersSetId) {
        // Unlike processAPIParametersInitialization, this changes only the set id and neither
        // checks the build flag nor inserts rows.
        parameterSetId = psParametersSetId;
    }

    /**
     * Inserts basic parameters into the ZoopParameters repository
     * when a new build version is detected
     */
    public void processAPIParametersInitialization(String pParametersSetId) {

        // The set id is assigned before the flag check, so it changes even when no new build is
        // detected.
        parameterSetId = pParametersSetId;

        // The flag is stored as true before the inserts run, so if an insert throws, the remaining
        // rows are skipped and no later call in the same build retries them.
        boolean newVersion = getAndUpdateParameterBooleanTrueIfNewVersion("newVersionAPIParameters");

        if ( true == newVersion ) {

            ZLog.localTrace(677325L);

            int i = 0;

            try {
                // Each seed row supplies the key, value and timestamp in columns 0, 1 and 2.
                for ( i = 0; i < Resources.APIParametersInitialization.length; i++ ) {
                    updateOrInsertParameterWithTimestamp(Resources.APIParametersInitialization[i][0],
                                                         Resources.APIParametersInitialization[i][1],
                                                         Resources.APIParametersInitialization[i][2],
                                                         false,
                                                         true);
                }
            }
            catch ( Exception e )
            {
                ZLog.localException(677272L,e);
            }
        }
        else
        {
            ZLog.localTrace(677326L);
        }
    }

    public boolean getAndUpdateParameterBooleanTrueIfNewVersion( String booleanParameterName ) {

        // For example, a base name "newVersionAPIParameters" with build number 57 gives
        // "newVersionAPIParameters57", so each new build starts with a missing flag, which reads
        // as false.
        String booleanParameterNameWithVersion = booleanParameterName + Version.getBuildNumber();

        // The first call per build returns true and stores true; every later call in that build
        // returns false.
        if ( false == getBooleanParameter(booleanParameterNameWithVersion,false) ) {

            putBooleanParameter(booleanParameterNameWithVersion, true);

            return true;

        } else {

            return false;

        }
    }

    public boolean getParameterBooleanTrueIfNewVersionReadOnly( String booleanParameterName ) {

        String booleanParameterNameWithVersion = booleanParameterName + Version.getBuildNumber();

        // This is the same test without the write, so it can be asked repeatedly without consuming
        // the new-version state.
        if ( false == getBooleanParameter(booleanParameterNameWithVersion,false) ) {

            return true;

        } else {

            return false;

        }

    }

    @Override
    public SQLiteDatabase getParameterSQLiteDatabase() {
        // Any failure is logged and null is returned to the caller.
        try {
            return ZoopAPIDBOpenHelper.getInstance().getDB();

        } catch ( Exception e ) {
            ZLog.exception(677320,e);
            return null;
        }
    }

    /**
     * Updates API settings fetched since the last stored update timestamp
     */
    public void updateAPIParameters(Activity activity) {
        try {

            // The default of 0 on the first run requests every setting.
            long lastUpdate = APIParameters.getInstance().getLongParameter("api_settings_last_update", 0L);

            APIParameters ap = APIParameters.getInstance();

            //Build URL and add last update timestamp
            String sURL = Extras.getURL(878250);

            // These placeholders in the URL template are filled with the stored ids and the
            // seconds timestamp.
            sURL = sURL.replace("MARKETPLACE_ID", APIParameters.getInstance().getStringParameter("marketplaceId"));
            sURL = sURL.replace("CUSTOMER_ID", APIParameters.getInstance().getStringParameter("sellerId"));
            sURL = sURL.replace("LAST_UPDATE", Long.toString(lastUpdate));

            //Get the data from API and build object
            JSONObject joAPIParameters = ZoopSessionsPayments.getInstance().syncGet(sURL, APIParameters.getInstance().getStringParameter("publishableKey"), activity);

            //Check if there's data
            int numberOfItems = joAPIParameters.getJSONArray("items").length();

            // With an empty item list, the stored timestamp stays unchanged, so the next call
            // repeats the same request.
            if (numberOfItems > 0) {
                JSONObject joKeyValue;
                String sMostRecentTimestamp = "0";

                for (int i = 0; i < numberOfItems; i++) {
                    joKeyValue = (JSONObject) joAPIParameters.getJSONArray("items").get(i);

                    //Find the last update timestamp in the most recent item
                    if (sMostRecentTimestamp.compareTo(joKeyValue.getString("updated_at")) < 0) {
                        sMostRecentTimestamp = joKeyValue.getString("updated_at");
                    }

                    //Update local settings database data
                    ap.updateOrInsertParameterWithTimestamp(joKeyValue.getString("key"),
                                                            joKeyValue.getString("value"),
                                                            joKeyValue.getString("updated_at"),
                                                            false,
                                                            true);
                }

                //Save the most recent timestamp for next time
                Date dateMostRecentTimestamp;
                long longMostRecentTimestamp;
                dateMostRecentTimestamp = Extras.getDateFromFullZoopAPITimestampString(sMostRecentTimestamp);
                // Milliseconds are divided down to seconds, the unit sent as LAST_UPDATE.
                longMostRecentTimestamp = (dateMostRecentTimestamp.getTime() / 1000);
                ap.putLongParameter("api_settings_last_update", longMostRecentTimestamp);
            }
        } catch (Exception e) {
            // Network, JSON or parse failures are logged; items upserted before the failure stay,
            // and the timestamp is not advanced.
            ZLog.exception(21941374, e);
        }
    }
}
