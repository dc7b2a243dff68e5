package com.welvetix.zoopandroidsdk.commons;

/**
 * Parameters stored on a fresh install (once per build): {name, value, timestamp}.
 */
public class Resources {

	public static final String TERMINAL_WEBSOCKET_ENDPOINT = "zoopTerminalWebSocketEndpoint";

	public static final String[][] APIParametersInitialization = {
			// Bluetooth names of the accepted payment terminals.
			{ "AS.regexTerminalsAccepted", "(PAX|MPOS|D1[0-9]0)-.*", "2015-01-01T00:00:00+0000" },
			{ "zoopAddSignatureToReceiptEndpoint", "https://api.gateway.example/v1/marketplaces/MARKETPLACE_ID/receipts/RECEIPT_ID", "2015-01-01T00:00:00+0000" },
			// Settings changed since LAST_UPDATE (seconds).
			{ "878250", "https://api.gateway.example/v1/marketplaces/MARKETPLACE_ID/sellers/CUSTOMER_ID/settings?last_update=LAST_UPDATE", "2015-01-01T00:00:00+0000" },
			{ TERMINAL_WEBSOCKET_ENDPOINT, "wss://api.gateway.example/v1/card-present/terminal", "2015-01-01T00:00:00+0000" },
			// Accepted USB vendor ids and product ids, decimal and comma separated.
			{ "878485", "12216", "2015-01-01T00:00:00+0000" },
			{ "878486", "4130", "2015-01-01T00:00:00+0000" },
			{ "USBV12216", "PAX", "2015-01-01T00:00:00+0000" },
			{ "USBV12216P4130", "D180", "2015-01-01T00:00:00+0000" },
	};
}
