/*
 * Runs one card charge end to end as a Robolectric test. It initializes ZoopAPI, starts a local
 * PaymentGatewayStandIn and sets up a paired Bluetooth device. The device's socket is served by a
 * PaymentTerminalStandIn holding a chip card. The test then discovers and selects that terminal
 * and starts the charge. The class is its own listener for discovery, display messages, payment
 * outcomes and card-data requests, and prints each callback. The test thread waits on a latch, for
 * at most 60 seconds, and then stops the terminal and the gateway.
 */
package com.welvetix.zoopandroidsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.welvetix.zoopandroidsdk.TerminalListManager;
import com.welvetix.zoopandroidsdk.ZoopAPI;
import com.welvetix.zoopandroidsdk.ZoopTerminalPayment;
import com.welvetix.zoopandroidsdk.commons.Extras;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;
import com.welvetix.zoopandroidsdk.terminal.DeviceSelectionListener;
import com.welvetix.zoopandroidsdk.terminal.ExtraCardInformationListener;
import com.welvetix.zoopandroidsdk.terminal.TerminalMessageType;
import com.welvetix.zoopandroidsdk.terminal.TerminalPaymentListener;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import stubs.PaymentGatewayStandIn;
import stubs.PaymentTerminalStandIn;

/**
 * A short app that charges through the SDK, with Robolectric as the Android host and the stand-ins
 * as gateway and terminal. Run it with the README's example command; -Damount sets the amount.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeExample implements ApplicationDisplayListener, TerminalPaymentListener, ExtraCardInformationListener, DeviceSelectionListener {

    /**
     * Counted down by paymentSuccessful, paymentFailed or paymentAborted; charge() waits on it.
     */
    private final CountDownLatch ended = new CountDownLatch(1);
    private final ZoopTerminalPayment payment = new ZoopTerminalPayment();
    /**
     * Kept as a field because showDeviceListForUserSelection uses it to select a terminal and end
     * discovery.
     */
    private TerminalListManager terminals;

    @Test
    public void charge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ZoopAPI.initialize(app);
        PaymentGatewayStandIn gateway = new PaymentGatewayStandIn();
        // The SDK's API calls go to the local gateway through this replacing URL.
        Extras.getInstance().sReplacingURL = gateway.start();

        // The host: a paired terminal, served by the terminal stand-in holding a card.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The name PAX-12345678 fits the default AS.regexTerminalsAccepted pattern
        // (PAX|MPOS|D1[0-9]0)-.*.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("PAX-12345678");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The shadow socket's output sink and input feeder let the terminal object read what the
        // SDK writes and reply to it.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // The third argument repeats the digits after PAX- in the device name; the card's last
        // four digits, 1111, are what cardLast4DigitsRequested answers.
        PaymentTerminalStandIn terminal = new PaymentTerminalStandIn(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), "12345678")
                .holdCard(PaymentTerminalStandIn.CARD_CHIP, "4111111111111111", "3012", "ANA SOUZA").start();

        terminals = new TerminalListManager(this, app);
        // Discovery reports through this object's DeviceSelectionListener methods, where the first
        // listed terminal gets selected.
        terminals.startTerminalsDiscovery();

        payment.setTerminalPaymentListener(this);
        payment.setApplicationDisplayListener(this);
        payment.setExtraCardInformationListener(this);
        // The amount comes from the amount system property and defaults to 12.34; text that is not
        // a number makes BigDecimal throw NumberFormatException.
        BigDecimal amount = new BigDecimal(System.getProperty("amount", "12.34"));
        System.out.println("EXAMPLE charge " + amount);
        // The outcome comes back through paymentSuccessful, paymentFailed or paymentAborted, which
        // is what the latch below waits for.
        payment.charge(amount, ZoopTerminalPayment.CHARGE_TYPE_CREDIT, 1, "marketplace1", "seller1", "publishable1");
        // await returns false after 60 seconds without an outcome; the terminal and gateway are
        // stopped either way.
        if (!ended.await(60, TimeUnit.SECONDS)) {
            System.out.println("EXAMPLE the charge did not end");
        }
        terminal.stop();
        gateway.stop();
    }

    public void showDeviceListForUserSelection(Vector<JSONObject> all) {
        System.out.println("EXAMPLE terminals " + all);
        // Selects the first listed terminal and ends discovery at once; an empty list would make
        // get(0) throw.
        terminals.requestZoopDeviceSelection(all.get(0));
        terminals.finishTerminalDiscovery();
    }

    public void deviceSelectedResult(JSONObject selected, Vector<JSONObject> all, int index) {
        System.out.println("EXAMPLE selected " + selected);
    }

    public void updateDeviceListForUserSelecion(JSONObject changed, Vector<JSONObject> all, int index) {
        System.out.println("EXAMPLE terminal found " + changed);
    }

    public void bluetoothIsNotEnabledNotification() {
        System.out.println("EXAMPLE Bluetooth is off");
    }

    public void showMessage(String message, TerminalMessageType type) {
        System.out.println("EXAMPLE display " + type + ": " + message);
    }

    public void showMessage(String message, TerminalMessageType type, String comment) {
        System.out.println("EXAMPLE display " + type + ": " + message + " (" + comment + ")");
    }

    public void paymentSuccessful(JSONObject result) {
        System.out.println("EXAMPLE paymentSuccessful " + result);
        ended.countDown();
    }

    public void paymentFailed(JSONObject result) {
        System.out.println("EXAMPLE paymentFailed " + result);
        ended.countDown();
    }

    public void paymentAborted() {
        System.out.println("EXAMPLE paymentAborted");
        ended.countDown();
    }

    public void currentChargeCanBeAbortedByUser(boolean rightNow) {
    }

    public void signatureResult(int resultCode) {
    }

    public void cardholderSignatureRequested() {
        System.out.println("EXAMPLE cardholder signature requested");
    }

    public void cardLast4DigitsRequested() {
        try {
            // Answers with 1111, the last four digits of the card number given to holdCard; a
            // failure is only printed.
            payment.addCardLast4Digits("1111");
        } catch (Exception e) {
            System.out.println("EXAMPLE " + e);
        }
    }

    public void cardCVCRequested() {
        System.out.println("EXAMPLE CVC requested");
    }

    public void cardExpirationDateRequested() {
        System.out.println("EXAMPLE expiration date requested");
    }
}
