/*
 * Tests PrinterListManager under Robolectric with a Bluetooth adapter that is on and has one
 * bonded device, PAX-1. A recording DeviceSelectionListener appends each callback to calls, so
 * whole callback sequences can be asserted. Discovered devices arrive as ACTION_FOUND broadcasts,
 * with the main looper idled so receivers run first. The tests cover discovery and selection, the
 * interface types a stored parameter lets through, and loading a previously stored selection into
 * the global selected-printer parameter.
 */
package com.welvetix.zoopandroidsdk.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.welvetix.zoopandroidsdk.ZoopAPI;
import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.Extras;
import com.welvetix.zoopandroidsdk.terminal.DeviceSelectionListener;
import com.welvetix.zoopandroidsdk.terminal.ZoopTerminalException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class PrinterListManagerTest {

    /**
     * Every listener callback as a short string, in arrival order.
     */
    private final List<String> calls = new ArrayList<String>();
    /**
     * The last list passed to showDeviceListForUserSelection, so a test can select an entry by
     * index.
     */
    private Vector<JSONObject> listed;
    private final APIParameters parameters = APIParameters.getInstance();

    private final DeviceSelectionListener app = new DeviceSelectionListener() {
        public void bluetoothIsNotEnabledNotification() {
            calls.add("bluetoothIsNotEnabledNotification");
        }

        public void showDeviceListForUserSelection(Vector<JSONObject> all) {
            listed = all;
            calls.add("show " + all.size());
        }

        public void updateDeviceListForUserSelecion(JSONObject changed, Vector<JSONObject> all, int index) {
            calls.add("update " + index + " " + changed.optString("name"));
        }

        public void deviceSelectedResult(JSONObject selected, Vector<JSONObject> all, int index) {
            calls.add("selected " + index + " " + selected.optString("name"));
        }
    };

    private static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static void found(BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper runs the broadcast receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        ZoopAPI.initialize(RuntimeEnvironment.getApplication());
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        HashSet<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        // This bonded device is the one entry of each show callback in the first test.
        bonded.add(device("PAX-1", "00:00:00:00:00:01"));
        shadowOf(adapter).setBondedDevices(bonded);
    }

    @Test
    public void printersAreDiscoveredAndSelected() throws Exception {
        PrinterListManager manager = new PrinterListManager(app, RuntimeEnvironment.getApplication());
        manager.startPrintersDiscovery();
        // Starting twice gives two show 1 callbacks, each listing only the bonded device.
        manager.startPrintersDiscovery();
        // Printer-X is reported as an update at index 1, after PAX-1. The later PAX-2 produces no
        // callback.
        found(device("Printer-X", "00:00:00:00:00:0A"));
        found(device("PAX-2", "00:00:00:00:00:02"));
        assertEquals("[show 1, show 1, update 1 Printer-X]", calls.toString());
        // A discovered printer is also stored as a global parameter keyed by ZPL# plus its btspp
        // address.
        assertNotNull(parameters.getGlobalStringParameter("ZPL#btspp://00:00:00:00:00:0A"));
        // listed.get(1) is Printer-X, so the fourth callback is its selection at index 1.
        manager.requestZoopDeviceSelection(listed.get(1));
        assertEquals("selected 1 Printer-X", calls.get(3));
        assertEquals("Printer-X", PrinterListManager.getCurrentSelectedZoopTerminal().getString("name"));
        manager.finishTerminalDiscovery();
        // After finishTerminalDiscovery, a further ACTION_FOUND produces no callback, so calls
        // stays at 4.
        found(device("Printer-Y", "00:00:00:00:00:0B"));
        assertEquals(4, calls.size());
        // This clears the static selection that getCurrentSelectedZoopTerminal reads.
        PrinterListManager.resetSelectedTerminal();
        assertNull(PrinterListManager.getCurrentSelectedZoopTerminal());
    }

    @Test
    public void deniedInterfacesStayOffAndUsbAloneNeedsNoBluetooth() throws Exception {
        // Parameter 878484 holds a bit mask of interface types, here USB and WIFI, while the next
        // call requests BLUETOOTH and WIFI.
        parameters.putStringParameter("878484", Integer.toString(PrinterListManager.INTERFACE_TYPE_USB | PrinterListManager.INTERFACE_TYPE_WIFI));
        PrinterListManager manager = new PrinterListManager(app, RuntimeEnvironment.getApplication());
        manager.startPrintersDiscovery(PrinterListManager.INTERFACE_TYPE_BLUETOOTH | PrinterListManager.INTERFACE_TYPE_WIFI);
        manager.startPrintersDiscovery();
        // USB was in the stored mask but not requested, and filterUSB is still null after both
        // start calls.
        assertNull(manager.filterUSB);
        manager.finishTerminalDiscovery();
        calls.clear();
        // With Bluetooth off and the mask at 0, a USB-only discovery still gives one show call
        // with no devices and no bluetoothIsNotEnabledNotification.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        parameters.putStringParameter("878484", "0");
        manager = new PrinterListManager(app, RuntimeEnvironment.getApplication());
        manager.startPrintersDiscovery(PrinterListManager.INTERFACE_TYPE_USB);
        manager.startPrintersDiscovery();
        assertEquals("[show 0]", calls.toString());
    }

    @Test
    public void migrationKeepsTheOldSelectionOnceAndSetSelectedTerminalRefusesUsb() throws Exception {
        // An entry under ZPTerm plus an address, together with that address under sbta plus the
        // seller id, is picked up by the constructor as the selected printer.
        parameters.putStringParameter("ZPTerm00:00:00:00:00:05", "1#Printer-5");
        parameters.putStringParameter("sbta" + ZoopAPI.sSellerId, "00:00:00:00:00:05");
        PrinterListManager manager = new PrinterListManager(app, RuntimeEnvironment.getApplication());
        assertEquals("Printer-5", PrinterListManager.getCurrentSelectedZoopTerminal().getString("name"));
        // The loaded selection is written to the global szp parameter under a ZPL# key.
        assertTrue(parameters.getGlobalStringParameter("szp").startsWith("ZPL#"));
        try {
            // A USB pinpad object makes setSelectedTerminal throw ZoopTerminalException.
            manager.setSelectedTerminal(Extras.getZoopTerminalJSONObjectForUSBPinpad("PAX", "D180", 1, 2, "now"));
            fail("USB printers can't be set");
        } catch (ZoopTerminalException expected) {
        }
        JSONObject newer = Extras.getZoopTerminalJSONObjectForBluetoothPinpad("Printer-6", "00:00:00:00:00:06", "now");
        PrinterListManager.saveZoopTerminal(newer);
        manager.setSelectedTerminal(newer);
        // A new manager now loads Printer-6 rather than the older Printer-5 entry, so the earlier
        // stored selection is not applied again.
        new PrinterListManager(app, RuntimeEnvironment.getApplication());
        assertEquals("Printer-6", PrinterListManager.getCurrentSelectedZoopTerminal().getString("name"));
    }
}
