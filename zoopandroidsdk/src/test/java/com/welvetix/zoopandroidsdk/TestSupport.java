/*
 * Shared setup for the SDK tests. Everything here is static apart from the two nested classes.
 * startApp is the first step in every setUp. pair and attachUsb then shape the Bluetooth adapter
 * and UsbManager shadows, and bluetoothTerminal or usbTerminalOnceOpened connect a
 * PaymentTerminalStandIn to the byte streams the SDK reads and writes. awaitTrue is the single
 * wait loop: it idles the main looper between checks so broadcasts and main-thread work keep
 * running while a test waits, and Recorder.await and usbTerminalOnceOpened are built on it.
 */
package com.welvetix.zoopandroidsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.welvetix.zoopandroidsdk.commons.Extras;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;
import com.welvetix.zoopandroidsdk.terminal.DeviceSelectionListener;
import com.welvetix.zoopandroidsdk.terminal.ExtraCardInformationListener;
import com.welvetix.zoopandroidsdk.terminal.TerminalMessageType;
import com.welvetix.zoopandroidsdk.terminal.TerminalPaymentListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import stubs.PaymentGatewayStandIn;
import stubs.PaymentTerminalStandIn;

/**
 * The app's side for the tests: the SDK initialized with the gateway stand-in in place of the
 * gateway, terminals paired or attached, and a listener that records every call.
 */
class TestSupport {

    static final String TERMINAL_NAME = "PAX-12345678";
    static final String TERMINAL_ADDRESS = "00:11:22:33:44:55";
    static final int USB_VENDOR = 12216;
    static final int USB_PRODUCT = 4130;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static PaymentGatewayStandIn startApp() throws Exception {
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions on recent Android versions.
        // Without them the SDK could not use the adapter.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ZoopAPI.initialize(app());
        PaymentGatewayStandIn gateway = new PaymentGatewayStandIn();
        // Whatever gateway.start() returns is stored as Extras' sReplacingURL before any test code
        // runs.
        Extras.getInstance().sReplacingURL = gateway.start();
        return gateway;
    }

    /**
     * Arguments come in name, address pairs, and an odd count throws
     * ArrayIndexOutOfBoundsException. A null name gives a nameless device. With no arguments the
     * adapter is still enabled, the bonded set is emptied and null is returned.
     */
    static BluetoothDevice pair(String... namesAndAddresses) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        HashSet<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        BluetoothDevice first = null;
        for (int i = 0; i < namesAndAddresses.length; i += 2) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(namesAndAddresses[i + 1]);
            shadowOf(device).setName(namesAndAddresses[i]);
            bonded.add(device);
            first = (null == first) ? device : first;
        }
        // Replaces the whole bonded set, so each call starts from just these devices.
        shadowOf(adapter).setBondedDevices(bonded);
        return first;
    }

    /** The terminal stand-in on the Bluetooth socket that the SDK will connect to. */
    static PaymentTerminalStandIn bluetoothTerminal() throws IOException {
        // Relies on the shadow handing out the same socket for this address that the SDK will use.
        ShadowBluetoothSocket socket = shadowOf(ShadowBluetoothDevice.newInstance(TERMINAL_ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // The terminal reads the output sink, which holds what the SDK writes, and writes its
        // replies into the input feeder. 12345678 is the serial that checkKeyMpos reports.
        return new PaymentTerminalStandIn(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), "12345678");
    }

    static UsbDevice attachUsb(int vendorId, int productId, boolean permission) {
        // One vendor-specific interface with a bulk IN endpoint (0x81, direction bit set) and a
        // bulk OUT endpoint (0x01), each with 64-byte packets.
        UsbInterface usbInterface = new UsbInterface(0, 0, "bulk", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(0, "config", 0, 0);
        configuration.setInterfaces(new Parcelable[] { usbInterface });
        // The path ends in productId % 10: 4130 gives /dev/bus/usb/001/000 and 1 gives
        // /dev/bus/usb/001/001, so the two devices in the discovery test get different names.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + productId % 10, vendorId, productId, 0, 0, 0, "PAX", "D180",
                "1.0", new UsbConfiguration[] { configuration }, "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        // The flag sets whether the app already holds permission for this device.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        // Reset so that usbTerminalOnceOpened waits for a connection opened after this attach.
        OpenedUsbManager.opened = null;
        return device;
    }

    static UsbManager usbManager() {
        return (UsbManager) app().getSystemService(Context.USB_SERVICE);
    }

    /** Keeps the connection that the SDK opens, for the terminal stand-in to serve. */
    @Implements(UsbManager.class)
    public static class OpenedUsbManager extends ShadowUsbManager {
        /**
         * Volatile because it is written on the thread that opens the device and read by the
         * polling test thread.
         */
        static volatile UsbDeviceConnection opened = null;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Keeps the connection the base shadow creates and returns it unchanged.
            return opened = super.openDevice(device);
        }
    }

    /** The terminal stand-in on the USB connection that the SDK opens, once it has claimed its interface. */
    static PaymentTerminalStandIn usbTerminalOnceOpened() throws Exception {
        // Polls until the SDK has opened the device and the outgoing stream can be queried. A
        // NullPointerException from the shadow counts as not claimed yet.
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() throws IOException {
                try {
                    return null != OpenedUsbManager.opened && shadowOf(OpenedUsbManager.opened).getOutgoingDataStream().available() >= 0;
                } catch (NullPointerException notClaimedYet) {
                    return false;
                }
            }
        });
        final ShadowUsbDeviceConnection connection = shadowOf(OpenedUsbManager.opened);
        // The SDK's outgoing data is the terminal's input. The adapter stream turns the terminal's
        // writes into incoming data on the same connection.
        return new PaymentTerminalStandIn(connection.getOutgoingDataStream(), new OutputStream() {
            public void write(int b) {
                connection.writeIncomingData(new byte[] { (byte) b });
            }

            public void write(byte[] b, int off, int len) {
                // Copies only the slice from off to off + len, since writeIncomingData takes a
                // whole array.
                connection.writeIncomingData(Arrays.copyOfRange(b, off, off + len));
            }
        }, "87654321");
    }

    /** Discovers and selects the first terminal listed, as an app does. */
    static JSONObject selectFirstTerminal(Recorder recorder) throws Exception {
        // Order matters: discovery fills recorder.listed, which must exist before its first entry
        // is selected, and finishing afterwards stops discovery.
        TerminalListManager manager = new TerminalListManager(recorder, app());
        manager.startTerminalsDiscovery();
        JSONObject terminal = recorder.listed.get(0);
        manager.requestZoopDeviceSelection(terminal);
        manager.finishTerminalDiscovery();
        return terminal;
    }

    static void awaitTrue(Callable<Boolean> condition) throws Exception {
        // Waits up to 20 seconds, checking about every 10 ms. A condition that is already true
        // returns at once, without idling.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            // Runs pending main-looper work, such as broadcast receivers, which would otherwise
            // never run while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Records every listener call as a line: the method name, then its arguments. */
    static class Recorder implements ApplicationDisplayListener, TerminalPaymentListener, ExtraCardInformationListener, DeviceSelectionListener {
        /**
         * A synchronized list, so adds from other threads and reads by the test never interleave
         * within a single operation.
         */
        final List<String> calls = Collections.synchronizedList(new Vector<String>());
        /**
         * The latest vector passed to showDeviceListForUserSelection, or null before the first
         * list.
         */
        Vector<JSONObject> listed = null;
        /**
         * The JSON from the last paymentSuccessful or paymentFailed call.
         */
        volatile JSONObject result = null;

        /** The first call that starts with the prefix, waiting for it. */
        String await(final String prefix) throws Exception {
            // A one-element array, so the callable can hand the match back.
            final String[] found = new String[1];
            awaitTrue(new Callable<Boolean>() {
                public Boolean call() {
                    // Iterating a synchronizedList requires holding its lock, or a concurrent add
                    // could break the loop.
                    synchronized (calls) {
                        // Scans from the oldest call, so it returns a match even when that call
                        // came before this wait began.
                        for (String call : calls) {
                            if (call.startsWith(prefix)) {
                                found[0] = call;
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
            return found[0];
        }

        public void showMessage(String message, TerminalMessageType type) {
            calls.add("showMessage " + message + " " + type);
        }

        public void showMessage(String message, TerminalMessageType type, String comment) {
            calls.add("showMessage " + message + " " + type + " " + comment);
        }

        public void paymentSuccessful(JSONObject json) {
            result = json;
            calls.add("paymentSuccessful " + json);
        }

        public void paymentFailed(JSONObject json) {
            result = json;
            calls.add("paymentFailed " + json);
        }

        public void paymentAborted() {
            calls.add("paymentAborted");
        }

        public void currentChargeCanBeAbortedByUser(boolean rightNow) {
            calls.add("currentChargeCanBeAbortedByUser " + rightNow);
        }

        public void signatureResult(int resultCode) {
            calls.add("signatureResult " + resultCode);
        }

        public void cardholderSignatureRequested() {
            calls.add("cardholderSignatureRequested");
        }

        public void cardLast4DigitsRequested() {
            calls.add("cardLast4DigitsRequested");
        }

        public void cardCVCRequested() {
            calls.add("cardCVCRequested");
        }

        public void cardExpirationDateRequested() {
            calls.add("cardExpirationDateRequested");
        }

        public void bluetoothIsNotEnabledNotification() {
            calls.add("bluetoothIsNotEnabledNotification");
        }

        public void showDeviceListForUserSelection(Vector<JSONObject> all) {
            listed = all;
            calls.add("showDeviceListForUserSelection " + all);
        }

        /**
         * Records the changed terminal and the list size, but not the full vector.
         */
        public void updateDeviceListForUserSelecion(JSONObject changed, Vector<JSONObject> all, int size) {
            calls.add("updateDeviceListForUserSelecion " + changed + " " + size);
        }

        public void deviceSelectedResult(JSONObject selected, Vector<JSONObject> all, int index) {
            calls.add("deviceSelectedResult " + index + " " + selected);
        }
    }
}
