/*
 * Exercises TerminalListManager, which gathers candidate terminals from three sources: bonded
 * Bluetooth devices, terminals saved earlier and attached USB devices. It reports them to a
 * DeviceSelectionListener and then follows Bluetooth and USB broadcasts while discovery runs.
 * Tests build the Android side with Robolectric shadows and deliver broadcasts through
 * broadcast(), so receivers run before the asserts. They read outcomes from the Recorder's calls
 * and listed vector, and from the global parameters, where discovered terminals are stored under
 * "ZTL#" plus their uri. The selection tests also cover the USB permission round trip and a
 * one-time migration of parameters kept in an older layout.
 */
package com.welvetix.zoopandroidsdk;

import static com.welvetix.zoopandroidsdk.TestSupport.TERMINAL_ADDRESS;
import static com.welvetix.zoopandroidsdk.TestSupport.TERMINAL_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.welvetix.zoopandroidsdk.TestSupport.Recorder;
import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.Extras;
import com.welvetix.zoopandroidsdk.terminal.ZoopTerminalException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubs.PaymentGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class TerminalListManagerTest {

    private PaymentGatewayStandIn gateway;
    private final Recorder app = new Recorder();
    /**
     * Shared singleton, so values put here are the ones the manager reads.
     */
    private final APIParameters parameters = APIParameters.getInstance();

    @Before
    public void setUp() throws Exception {
        gateway = TestSupport.startApp();
    }

    @After
    public void tearDown() throws Exception {
        gateway.stop();
    }

    /**
     * Receivers registered on the main thread run only when its looper is idled, so this makes the
     * intent handled before the caller asserts.
     */
    static void broadcast(Intent intent) {
        TestSupport.app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the ACTION_FOUND intent that the adapter sends during discovery, carrying a shadow
     * device with the given name.
     */
    static Intent found(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    @Test
    public void discoveryListsBondedKnownAndUsbTerminalsThenWhatIsFound() throws Exception {
        // Bonds the terminal, a device named Headset and a device with a null name. Only the
        // terminal is expected in the list from this bonded set.
        TestSupport.pair(TERMINAL_NAME, TERMINAL_ADDRESS, "Headset", "00:00:00:00:00:02", null, "00:00:00:00:00:03");
        // PAX-OLD shares TERMINAL_ADDRESS with a bonded device. The list shows the bonded name,
        // and the address appears only once.
        TerminalListManager.saveZoopTerminal(Extras.getZoopTerminalJSONObjectForBluetoothPinpad("PAX-OLD", TERMINAL_ADDRESS, "then"));
        TerminalListManager.saveZoopTerminal(Extras.getZoopTerminalJSONObjectForBluetoothPinpad("MPOS-7", "00:00:00:00:00:07", "then"));
        TestSupport.attachUsb(TestSupport.USB_VENDOR, TestSupport.USB_PRODUCT, true);
        // A USB device with other ids, 999:1, must not be listed.
        TestSupport.attachUsb(999, 1, true);
        TerminalListManager manager = new TerminalListManager(app, TestSupport.app());
        manager.startTerminalsDiscovery();
        // A second call must not grow the list past three entries.
        manager.startTerminalsDiscovery();
        assertEquals(3, app.listed.size());
        assertEquals(TERMINAL_NAME, app.listed.get(0).getString("name"));
        assertEquals("MPOS-7", app.listed.get(1).getString("name"));
        // The USB entry's uri is built from USB_VENDOR and USB_PRODUCT.
        assertEquals("zusb://12216:4130", app.listed.get(2).getString("uri"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        broadcast(found("MPOS-9", "00:00:00:00:00:09"));
        broadcast(found("Speaker", "00:00:00:00:00:10"));
        broadcast(found(TERMINAL_NAME, TERMINAL_ADDRESS));
        UsbDevice usb = TestSupport.attachUsb(TestSupport.USB_VENDOR, TestSupport.USB_PRODUCT, true);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        // MPOS-9, the first broadcast, is call 2, so only one call follows from the other three
        // broadcasts. Its size of 4 shows that none of them grew the list past MPOS-9's addition.
        assertEquals(4, app.calls.size());
        assertTrue(app.calls.get(2).startsWith("updateDeviceListForUserSelecion {\"name\":\"MPOS-9\""));
        assertTrue(app.calls.get(3).endsWith(" 4"));
        // Terminals found during discovery are persisted under ZTL# plus their uri, for both
        // Bluetooth and USB.
        assertNotNull(parameters.getGlobalStringParameter("ZTL#btspp://00:00:00:00:00:09"));
        assertNotNull(parameters.getGlobalStringParameter("ZTL#zusb://12216:4130"));

        // After discovery finishes, a found broadcast is ignored and the adapter stops
        // discovering.
        manager.finishTerminalDiscovery();
        broadcast(found("MPOS-8", "00:00:00:00:00:08"));
        assertEquals(4, app.calls.size());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void bluetoothOffIsToldAndTurningItOnStartsDiscovery() throws Exception {
        TestSupport.pair(TERMINAL_NAME, TERMINAL_ADDRESS);
        // Even with the adapter off, the USB-only manager lists the attached USB terminal.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        TestSupport.attachUsb(TestSupport.USB_VENDOR, TestSupport.USB_PRODUCT, true);
        TerminalListManager usbOnly = new TerminalListManager(app, TestSupport.app());
        usbOnly.startTerminalsDiscovery(TerminalListManager.INTERFACE_TYPE_USB);
        usbOnly.startTerminalsDiscovery();
        assertEquals("zusb://12216:4130", app.listed.get(0).getString("uri"));
        usbOnly.finishTerminalDiscovery();
        app.calls.clear();
        TerminalListManager manager = new TerminalListManager(app, TestSupport.app());
        manager.startTerminalsDiscovery();
        // With Bluetooth off, the default discovery records only the notification and no list,
        // even though a USB device is attached.
        assertEquals("[bluetoothIsNotEnabledNotification]", app.calls.toString());
        manager.enableDeviceBluetoothAdapter();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The state change is broadcast by hand, and on STATE_ON the manager starts Bluetooth
        // discovery.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void deniedInterfacesAreDroppedFromTheMask() throws Exception {
        TestSupport.pair(TERMINAL_NAME, TERMINAL_ADDRESS);
        // Stores the bitwise OR of USB and WIFI under this parameter. The test then expects
        // Bluetooth discovery to run and the USB terminal to stay unreported.
        parameters.putStringParameter("878484", Integer.toString(TerminalListManager.INTERFACE_TYPE_USB | TerminalListManager.INTERFACE_TYPE_WIFI));
        TerminalListManager manager = new TerminalListManager(app, TestSupport.app());
        manager.startTerminalsDiscovery(TerminalListManager.INTERFACE_TYPE_BLUETOOTH | TerminalListManager.INTERFACE_TYPE_WIFI);
        manager.startTerminalsDiscovery();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        UsbDevice usb = TestSupport.attachUsb(TestSupport.USB_VENDOR, TestSupport.USB_PRODUCT, true);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        // Only the initial list call is recorded, and the attached USB terminal adds nothing.
        assertEquals(1, app.calls.size());
    }

    @Test
    public void aBluetoothTerminalIsSelectedAndReset() throws Exception {
        TestSupport.pair(TERMINAL_NAME, TERMINAL_ADDRESS);
        // The second recorded call is the selection result for index 0.
        JSONObject terminal = TestSupport.selectFirstTerminal(app);
        assertTrue(app.calls.get(1).startsWith("deviceSelectedResult 0 "));
        assertEquals(terminal.toString(), TerminalListManager.getCurrentSelectedZoopTerminal().toString());
        // Clears the static selection held by TerminalListManager.
        TerminalListManager.resetSelectedTerminal();
        assertNull(TerminalListManager.getCurrentSelectedZoopTerminal());
    }

    @Test
    public void aUsbTerminalIsSelectedOncePermissionIsGranted() throws Exception {
        // Enables Bluetooth with an empty bonded set, so the USB terminal is the first one listed.
        TestSupport.pair();
        // The device is attached without permission, so selection must wait for the permission
        // broadcast.
        UsbDevice usb = TestSupport.attachUsb(TestSupport.USB_VENDOR, TestSupport.USB_PRODUCT, false);
        TerminalListManager manager = new TerminalListManager(app, TestSupport.app());
        manager.startTerminalsDiscovery(TerminalListManager.INTERFACE_TYPE_BLUETOOTH);
        manager.startTerminalsDiscovery();
        manager.requestZoopDeviceSelection(app.listed.get(0));
        // Nothing is selected while USB permission is missing.
        assertNull(TerminalListManager.getCurrentSelectedZoopTerminal());
        // Permission is granted in the shadow and then announced by the broadcast the manager
        // listens for. The intent is limited to the app's package.
        shadowOf(TestSupport.usbManager()).addOrUpdateUsbDevice(usb, true);
        broadcast(new Intent("com.android.example.USB_PERMISSION").setPackage(TestSupport.app().getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, usb).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // The selection result arrives asynchronously, so the test waits for it.
        app.await("deviceSelectedResult 0 ");
        assertEquals("USB", TerminalListManager.getCurrentSelectedZoopTerminal().getString("communication"));
    }

    @Test
    public void migrationKeepsTheOldSelectionOnceAndSetSelectedTerminalRefusesUsb() throws Exception {
        TestSupport.pair();
        // Parameters in the older layout: a ZPTerm key per address whose value ends in # and the
        // device name, and a per-seller key holding the selected address.
        parameters.putStringParameter("ZPTerm00:00:00:00:00:05", "SN5#PAX-5");
        parameters.putStringParameter("sbta" + ZoopAPI.sSellerId, "00:00:00:00:00:05");
        // Construction migrates these parameters: the terminal is saved under its btspp uri and
        // becomes the current selection.
        TerminalListManager manager = new TerminalListManager(app, TestSupport.app());
        assertEquals("PAX-5", new JSONObject(parameters.getGlobalStringParameter("ZTL#btspp://00:00:00:00:00:05")).getString("name"));
        assertEquals("PAX-5", TerminalListManager.getCurrentSelectedZoopTerminal().getString("name"));
        // setSelectedTerminal rejects a USB terminal with ZoopTerminalException.
        try {
            manager.setSelectedTerminal(Extras.getZoopTerminalJSONObjectForUSBPinpad("PAX", "D180", 1, 2, "now"));
            fail("USB terminals can't be set");
        } catch (ZoopTerminalException expected) {
        }
        JSONObject newer = Extras.getZoopTerminalJSONObjectForBluetoothPinpad("PAX-6", "00:00:00:00:00:06", "now");
        TerminalListManager.saveZoopTerminal(newer);
        manager.setSelectedTerminal(newer);
        // A second construction must not run the migration again and bring PAX-5 back.
        new TerminalListManager(app, TestSupport.app());
        assertEquals("PAX-6", TerminalListManager.getCurrentSelectedZoopTerminal().getString("name"));
    }
}
