/*
 * Receives the JSON result of a void, split into success and failure.
 */
package com.welvetix.zoopandroidsdk.terminal;

import org.json.JSONObject;

public interface VoidTransactionListener {
     void voidTransactionSuccessful(JSONObject result);
     void voidTransactionFailed(JSONObject result);
}
