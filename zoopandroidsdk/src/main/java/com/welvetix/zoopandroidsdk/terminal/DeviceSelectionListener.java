/*
 * Callbacks through which terminal discovery reports to the UI: Bluetooth being off, the device
 * list to offer, changes to that list and the user's final choice with a dialog result.
 */
package com.welvetix.zoopandroidsdk.terminal;

import java.util.Vector;

import org.json.JSONObject;

public interface DeviceSelectionListener {

     void bluetoothIsNotEnabledNotification();
     void showDeviceListForUserSelection(Vector<JSONObject> allModelsAvailableForSelectedTerminalType);
     void updateDeviceListForUserSelecion(JSONObject deviceThatChanged, Vector<JSONObject> allModelsAvailableForSelectedTerminalType, int sizeOfNamesToShow);
     void deviceSelectedResult(JSONObject selectedDeviceFullInfo, Vector<JSONObject> allModelsAvailableForSelectedTerminalType, int dialogResult);

}
