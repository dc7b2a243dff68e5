/*
 * Drives ZoopTerminalPayment end to end under Robolectric, with gateway and terminal objects from
 * the stubs package and a Recorder that logs each listener callback by name. A test selects a
 * Bluetooth or USB terminal, starts it holding a card, calls charge and then awaits callback
 * names, since charge returns before its own thread finishes. Byte-level checks read what the
 * gateway received and the static copy of the last CHR command.
 */
package com.welvetix.zoopandroidsdk;

import static com.welvetix.zoopandroidsdk.TestSupport.TERMINAL_ADDRESS;
import static com.welvetix.zoopandroidsdk.TestSupport.TERMINAL_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Base64;

import com.welvetix.zoopandroidsdk.TestSupport.Recorder;
import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.Extras;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubs.PaymentGatewayStandIn;
import stubs.PaymentTerminalStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.OpenedUsbManager.class)
public class ChargeTest {

    private PaymentGatewayStandIn gateway;
    /**
     * Registered as all three listeners in setUp; its calls log is what await matches against and
     * what clear empties between phases of a test.
     */
    private final Recorder app = new Recorder();
    private final ZoopTerminalPayment payment = new ZoopTerminalPayment();
    private PaymentTerminalStandIn terminal;

    @Before
    public void setUp() throws Exception {
        // startApp comes first because setTerminalPaymentListener calls ZoopAPI.check, which
        // throws until the SDK has been started.
        gateway = TestSupport.startApp();
        payment.setTerminalPaymentListener(app);
        payment.setApplicationDisplayListener(app);
        payment.setExtraCardInformationListener(app);
    }

    @After
    public void tearDown() throws Exception {
        if (null != terminal) {
            terminal.stop();
        }
        gateway.stop();
    }

    private void selectBluetoothTerminal() throws Exception {
        TestSupport.pair(TERMINAL_NAME, TERMINAL_ADDRESS);
        TestSupport.selectFirstTerminal(app);
    }

    private void charge(String amount) throws Exception {
        // Credit, one installment and fixed ids; the signature test expects Basic auth built from
        // the pk_test_1 key passed here.
        payment.charge(new BigDecimal(amount), ZoopTerminalPayment.CHARGE_TYPE_CREDIT, 1, "mkt1", "seller1", "pk_test_1");
    }

    private static BluetoothSocket socket() throws IOException {
        // A socket to the paired terminal's address; tests read isConnected from it and close it
        // so that the next connection attempt fails.
        return ShadowBluetoothDevice.newInstance(TERMINAL_ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private void awaitTerminalLinkAndWebSocketClosed() throws Exception {
        TestSupport.awaitTrue(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Polls until the terminal link is down and conn reports no open connection, the
                // state that both the success and abort tests require.
                return !socket().isConnected() && !payment.conn.checkConnection;
            }
        });
    }

    private long received(String prefix) {
        long count = 0;
        synchronized (gateway.received) {
            for (Object message : gateway.received) {
                if (message instanceof ByteString && ((ByteString) message).utf8().startsWith(prefix)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 12.34 reaches the gateway as 1234 cents; last4_digits is the final four of the held number
     * 4111111111111111, and the display messages are checked only after success.
     */
    @Test
    public void chargesAChipCardOverBluetoothAndClosesBothLinksAfterEnd() throws Exception {
        selectBluetoothTerminal();
        terminal = TestSupport.bluetoothTerminal().holdCard(PaymentTerminalStandIn.CARD_CHIP, "4111111111111111", "3012", "ANA SOUZA").start();
        charge("12.34");
        app.await("paymentSuccessful");
        JSONObject result = app.result;
        assertEquals(1234, result.getInt("amount"));
        assertEquals("1111", result.getJSONObject("payment_method").getString("last4_digits"));
        assertEquals("ANA SOUZA", result.getJSONObject("payment_method").getString("holder_name"));
        app.await("showMessage Valor 12,34 WAIT_PROCESSING");
        app.await("showMessage Insira ou passe o Cartão ACTION_INSERT_CARD");
        app.await("showMessage INSIRA OU PASSE O CARTAO WAIT");
        awaitTerminalLinkAndWebSocketClosed();
    }

    /**
     * Unlike the Bluetooth tests, charge runs before the terminal starts, which comes from
     * usbTerminalOnceOpened after the device is attached; 7.50 becomes 750 cents.
     */
    @Test
    public void chargesOverUsb() throws Exception {
        TestSupport.pair();
        TestSupport.attachUsb(TestSupport.USB_VENDOR, TestSupport.USB_PRODUCT, true);
        assertEquals("USB", TestSupport.selectFirstTerminal(app).getString("communication"));
        charge("7.50");
        terminal = TestSupport.usbTerminalOnceOpened().holdCard(PaymentTerminalStandIn.CARD_CHIP, "5555666677778888", "2901", "RUI").start();
        app.await("paymentSuccessful");
        assertEquals(750, app.result.getInt("amount"));
        assertEquals("8888", app.result.getJSONObject("payment_method").getString("last4_digits"));
    }

    /**
     * The gateway's refusal of expiry 2001 comes back through paymentFailed, with its explanation
     * text passed through unchanged.
     */
    @Test
    public void anExpiredCardFailsWithTheGatewaysError() throws Exception {
        selectBluetoothTerminal();
        terminal = TestSupport.bluetoothTerminal().holdCard(PaymentTerminalStandIn.CARD_CHIP, "4111111111111111", "2001", "ANA").start();
        charge("10.00");
        app.await("paymentFailed");
        assertEquals("Cartao vencido", app.result.getJSONObject("error").getString("i18n_checkout_message_explanation"));
    }

    @Test
    public void aMagneticStripeCardAsksForItsLast4Digits() throws Exception {
        selectBluetoothTerminal();
        terminal = TestSupport.bluetoothTerminal().holdCard(PaymentTerminalStandIn.CARD_MAGNETIC_STRIPE, "4000123412341234", "3001", "BIA").start();
        charge("5.00");
        app.await("cardLast4DigitsRequested");
        payment.addCardLast4Digits("1234");
        app.await("paymentSuccessful");
        assertTrue(gateway.received.contains(ByteString.of((byte) 0, (byte) '1', (byte) '2', (byte) '3', (byte) '4')));
    }

    @Test
    public void theKeyGoesOnlyWithTheFirstChargeOnATerminal() throws Exception {
        selectBluetoothTerminal();
        terminal = TestSupport.bluetoothTerminal().holdCard(PaymentTerminalStandIn.CARD_CHIP, "4111111111111111", "3012", "ANA").start();
        charge("1.00");
        app.await("paymentSuccessful");
        assertEquals("FFFF12345678", gateway.terminalKey);
        terminal.stop();
        ShadowBluetoothDevice.reset();
        // Emptied so the next await cannot match the paymentSuccessful of the first charge.
        app.calls.clear();
        terminal = TestSupport.bluetoothTerminal().holdCard(PaymentTerminalStandIn.CARD_CHIP, "4111111111111111", "3012", "ANA").start();
        charge("2.00");
        app.await("paymentSuccessful");
        assertEquals(1, received("GTK"));
        assertEquals(2, received("CHR"));
        terminal.stop();
        app.calls.clear();
        TestSupport.attachUsb(TestSupport.USB_VENDOR, TestSupport.USB_PRODUCT, true);
        TerminalListManager manager = new TerminalListManager(app, TestSupport.app());
        manager.startTerminalsDiscovery();
        manager.requestZoopDeviceSelection(app.listed.lastElement());
        manager.finishTerminalDiscovery();
        charge("3.00");
        terminal = TestSupport.usbTerminalOnceOpened().holdCard(PaymentTerminalStandIn.CARD_CHIP, "4111111111111111", "3012", "ANA").start();
        app.await("paymentSuccessful");
        assertEquals("FFFF87654321", gateway.terminalKey);
        assertEquals(2, received("GTK"));
    }

    @Test
    public void failsWithoutASelectedTerminalOrWhenItOrTheGatewayDoNotAnswer() throws Exception {
        TestSupport.pair(TERMINAL_NAME, TERMINAL_ADDRESS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        charge("1.00");
        assertTrue(app.await("paymentFailed").contains("Nenhum terminal configurado"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        app.calls.clear();
        TestSupport.selectFirstTerminal(app);
        socket().close();
        charge("1.00");
        assertTrue(app.await("paymentFailed").contains("Erro ao conectar o terminal"));
        app.calls.clear();
        ShadowBluetoothDevice.reset();
        terminal = TestSupport.bluetoothTerminal().start();
        Extras.getInstance().sReplacingURL = "http://127.0.0.1:1";
        charge("1.00");
        assertTrue(app.await("paymentFailed").contains("Não foi possível conectar"));
    }

    @Test
    public void abortBeforeAChargeOnlyTellsTheAppAndWhileTheTerminalWaitsForTheCardClosesBothLinks() throws Exception {
        final List<Throwable> crashes = new Vector<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            ZoopTerminalTransaction.serialPort = null;
            payment.requestAbortCharge();
            app.await("paymentAborted");
            Thread.sleep(500);
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        app.calls.clear();
        selectBluetoothTerminal();
        terminal = TestSupport.bluetoothTerminal().start();
        charge("3.00");
        app.await("showMessage INSIRA OU PASSE O CARTAO");
        payment.requestAbortCharge();
        app.await("paymentAborted");
        awaitTerminalLinkAndWebSocketClosed();
    }

    @Test
    public void theChargeMessageCarriesMetadataAndTheReferenceId() throws Exception {
        selectBluetoothTerminal();
        terminal = TestSupport.bluetoothTerminal().holdCard(PaymentTerminalStandIn.CARD_CHIP, "4111111111111111", "3012", "ANA").start();
        payment.charge(new BigDecimal("4.00"), ZoopTerminalPayment.CHARGE_TYPE_DEBIT, 1, "mkt1", "seller1", "pk", new JSONObject("{\"nome\":\"João\"}"), "ref-42");
        app.await("paymentSuccessful");
        assertEquals("debit", app.result.getString("payment_type"));
        byte[] chr = ZoopTerminalPayment.getChargeRetry();
        // Byte 6 carries flag 0x09 where the V sat.
        assertEquals(0x09, chr[6]);
        String text = new String(chr, "ISO-8859-1");
        // The command ends with the reference id left-padded to 50, flag 1, length 00016 and the
        // JSON: {"nome":"João"} is 15 characters but 16 UTF-8 bytes, as ã takes two, and
        // ISO-8859-1 maps each byte to one character.
        assertTrue(text.endsWith(String.format("%50s", "ref-42") + "100016" + new String("{\"nome\":\"João\"}".getBytes("UTF-8"), "ISO-8859-1")));
        // The 3-digit length excludes CHR, the length field and the flag byte, hence the total
        // minus 7.
        assertEquals(chr.length - 7, Integer.parseInt(text.substring(3, 6)));
        assertTrue(gateway.received.toString(), gateway.received.contains(ByteString.of(chr)));
        assertFalse(text.contains("V"));
    }

    @Test
    public void theCardholderSignatureIsUploadedToTheChargesReceipt() throws Exception {
        selectBluetoothTerminal();
        terminal = TestSupport.bluetoothTerminal().holdCard(PaymentTerminalStandIn.CARD_CHIP, "4111111111111111", "3012", "ANA").start();
        charge("9.99");
        app.await("paymentSuccessful");
        final String receipt = "mkt1/" + app.result.getString("sales_receipt");
        // The upload finishes after the call returns, so the test polls; it lands under
        // marketplace id and sales_receipt, with Basic auth of the charged key, plus a local copy
        // under id and SD.
        payment.addCardholderSignature("c2lnbmF0dXJl", app.result);
        TestSupport.awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                return gateway.signatures.containsKey(receipt);
            }
        });
        assertEquals("c2lnbmF0dXJl", gateway.signatures.get(receipt));
        assertEquals("Basic " + Base64.encodeToString("pk_test_1:".getBytes(), Base64.NO_WRAP), gateway.authorizations.get(receipt));
        assertEquals("c2lnbmF0dXJl", APIParameters.getInstance().getStringParameter(app.result.getString("id") + "SD"));
        try {
            // Without sales_receipt a JSONException is thrown before anything is stored or sent:
            // there is no t9SD value and still one upload.
            payment.addCardholderSignature("c2ln", new JSONObject().put("id", "t9"));
            fail("a transaction without a receipt can't be signed");
        } catch (JSONException expected) {
        }
        assertNull(APIParameters.getInstance().getStringParameter("t9SD"));
        assertEquals(1, gateway.signatures.size());
    }

    @Test
    public void theChargeMessageLayout() throws Exception {
        selectBluetoothTerminal();
        String chr = payment.paymentGatewayCharge(1234, ZoopTerminalPayment.CHARGE_TYPE_ANY_CHARGE, 3, "m", "s", "k", null, null);
        String body = "9903000000001234msk" + String.format("%20s", TERMINAL_NAME);
        assertTrue(chr.startsWith("CHR" + String.format("%03d", body.length() + 21) + "V" + body));
        assertTrue(chr.matches(".{" + (7 + body.length()) + "}\\d{15}000000"));
    }
}
