/*
 * Callbacks for a terminal payment: its outcome, whether it can be aborted now, and cardholder
 * signature requests and results.
 */
package com.welvetix.zoopandroidsdk.terminal;

import org.json.JSONObject;

public interface TerminalPaymentListener {
     void paymentSuccessful(JSONObject result);
     void paymentFailed(JSONObject result);
     void paymentAborted();
     void currentChargeCanBeAbortedByUser(boolean rightNow);
     void signatureResult(int resultCode);
     void cardholderSignatureRequested();
}
