/*
 * Drives MessagesHandler with gateway messages, each a three-letter code with an optional payload,
 * and checks where each one ends up: in listener calls on the Recorder, in replies recorded by
 * RecordingConnection, in frames received by PaymentTerminalStandIn, or in closed links. setUp
 * opens a real Bluetooth port to the terminal, wraps it in a TerminalProtocolChannel and a
 * RecordingConnection, and registers the listeners on that connection's own handler. A message the
 * handler relays to the terminal therefore travels the whole SDK path. Replies are recorded as a
 * three-digit code followed by any data, such as "000".
 */
package com.welvetix.zoopandroidsdk;

import static com.welvetix.zoopandroidsdk.TestSupport.TERMINAL_ADDRESS;
import static com.welvetix.zoopandroidsdk.TestSupport.TERMINAL_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvetix.zoopandroidsdk.TestSupport.Recorder;
import com.welvetix.zoopandroidsdk.devices.BluetoothSPPIOConnection;
import com.welvetix.zoopandroidsdk.devices.IOConnection;
import com.welvetix.zoopandroidsdk.terminal.VoidTransactionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubs.PaymentGatewayStandIn;
import stubs.PaymentTerminalStandIn;

@RunWith(RobolectricTestRunner.class)
public class MessagesHandlerTest {

    /** The gateway's side of a Connection: what the handler answers it. */
    static class RecordingConnection extends Connection {
        /**
         * Each reply in arrival order: the code zero-padded to three digits, then the data, so
         * code 40 with no data becomes "040".
         */
        final List<String> sent = new ArrayList<String>();
        /**
         * Set only by closeConnection, which closes no real gateway link;
         * endClosesTheGatewayAndTheTerminalLinks reads it.
         */
        boolean closed = false;

        RecordingConnection(TerminalProtocolChannel tpc, IOConnection sp) {
            super(tpc, sp);
        }

        @Override
        public void sendCommandResponseToServer(int code, StringBuilder data) {
            sent.add(String.format("%03d", code) + data);
        }

        @Override
        public void sendCommandResponseToServer(int code) {
            // Routes the code-only form through the two-argument form, so both forms record the
            // same format.
            sendCommandResponseToServer(code, new StringBuilder());
        }

        @Override
        public void closeConnection() {
            closed = true;
        }
    }

    private PaymentGatewayStandIn gateway;
    private PaymentTerminalStandIn terminal;
    /**
     * Receives display, payment and card-information calls. Its calls list is cleared at the end
     * of setUp.
     */
    private final Recorder app = new Recorder();
    /**
     * Void outcomes, each recorded as "successful " or "failed " followed by the result JSON.
     */
    private final List<String> voids = new ArrayList<String>();
    private RecordingConnection conn;
    private MessagesHandler handler;

    @Before
    public void setUp() throws Exception {
        gateway = TestSupport.startApp();
        TestSupport.pair(TERMINAL_NAME, TERMINAL_ADDRESS);
        // The terminal holds a chip card, which the GCR test reads back as card number, expiry and
        // name.
        terminal = TestSupport.bluetoothTerminal().holdCard(PaymentTerminalStandIn.CARD_CHIP, "4111111111111111", "3012", "ANA").start();
        IOConnection port = new BluetoothSPPIOConnection();
        port.openConnection(new JSONObject().put("uri", "btspp://" + TERMINAL_ADDRESS), app);
        conn = new RecordingConnection(new TerminalProtocolChannel(port), port);
        // The handler belongs to the connection, so every reply it sends goes through
        // RecordingConnection's overrides.
        handler = conn.getMessageHandler();
        conn.setApplicationDisplayListener(app);
        handler.setTerminalPaymentListener(app);
        handler.setExtraCardInformationListener(app);
        handler.setVoidTransactionListener(new VoidTransactionListener() {
            public void voidTransactionSuccessful(JSONObject result) {
                voids.add("successful " + result);
            }

            public void voidTransactionFailed(JSONObject result) {
                voids.add("failed " + result);
            }
        });
        // Opening the port reports connection progress through showMessage, so those calls are
        // dropped and each test can assert from index 0.
        app.calls.clear();
    }

    @After
    public void tearDown() throws Exception {
        terminal.stop();
        gateway.stop();
    }

    @Test
    public void paymentOutcomesGoToThePaymentListener() throws Exception {
        String json = "{\"id\":\"t1\"}";
        // The six-digit field gives the JSON length, 11 here. The handler must stop reading there,
        // so the listener gets exactly the JSON and not "trailing".
        handler.handleServerMessage("CPS" + String.format("%06d", json.length()) + json + "trailing");
        assertEquals("paymentSuccessful " + json, app.calls.get(0));
        assertTrue(conn.paymentSuccessful);
        // CPF carries its length as "000" plus three digits, which gives the same six-digit field,
        // 000011.
        handler.handleServerMessage("CPF000" + String.format("%03d", json.length()) + json);
        assertEquals("paymentFailed " + json, app.calls.get(1));
        assertTrue(conn.isPaymentFailed());
        handler.handleServerMessage("CSR");
        handler.handleServerMessage("CPA");
        // CSR and CPA carry no payload, yet each still produces a listener call.
        assertEquals("[cardholderSignatureRequested, paymentAborted]", app.calls.subList(2, 4).toString());
        // Each of the four messages is answered with code 000.
        assertEquals("[000, 000, 000, 000]", conn.sent.toString());
    }

    @Test
    public void displayTextsAndVoidsAreShown() throws Exception {
        // The expected calls show DSA producing a two-argument showMessage, and DSB a
        // three-argument one whose comment is World.
        handler.handleServerMessage("DSA008Hello002");
        handler.handleServerMessage("DSB005Hello019xyzWorld");
        assertEquals("[showMessage Hello ACTION_ENTER_PIN, showMessage Hello WAIT World]", app.calls.toString());
        // Void messages use a six-digit length field: 000007 matches the seven characters of
        // {"a":1}.
        handler.handleServerMessage("VTS000007{\"a\":1}");
        handler.handleServerMessage("VTF000007{\"a\":2}");
        assertEquals("[successful {\"a\":1}, failed {\"a\":2}]", voids.toString());
        // Two display messages and two void messages, each answered once.
        assertEquals(4, conn.sent.size());
    }

    @Test
    public void cardDataRequestsGoToTheAppUnanswered() throws Exception {
        handler.handleServerMessage("ECL");
        handler.handleServerMessage("ECC");
        handler.handleServerMessage("ECE");
        assertEquals("[cardLast4DigitsRequested, cardCVCRequested, cardExpirationDateRequested]", app.calls.toString());
        // The handler sends no reply to the gateway for any of these three requests.
        assertTrue(conn.sent.isEmpty());
    }

    @Test
    public void endClosesTheGatewayAndTheTerminalLinks() throws Exception {
        handler.handleServerMessage("END");
        assertEquals("[000]", conn.sent.toString());
        assertTrue(conn.closed);
        // Asks the shadow for the socket at the terminal's address, which is the one the port
        // connected, and expects it to be closed.
        assertFalse(ShadowBluetoothDevice.newInstance(TERMINAL_ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected());
    }

    @Test
    public void otherMessagesAreRelayedToTheTerminal() throws Exception {
        handler.handleServerMessage("DSP003Ola");
        handler.handleServerMessage("XYZ");
        // Neither message is an asynchronous command.
        assertFalse(handler.getComandAsync());
        // DSP003Ola is answered 000, and the unknown XYZ is answered 040, the code the terminal
        // returns for it in TerminalProtocolChannelTest.
        assertEquals("[000, 040]", conn.sent.toString());
        // The relayed frame reaches the terminal unchanged.
        assertEquals("DSP003Ola", terminal.received.get(0));
    }

    @Test
    public void asyncCommandsShowProgressTextsAndRelayTheFinalReply() throws Exception {
        // GCR goes to the terminal as an asynchronous command, so the handler keeps reading
        // replies until the final one arrives.
        handler.handleServerMessage("GCR000000000100");
        assertTrue(handler.getComandAsync());
        // The first message is the handler's own prompt. The second comes from the terminal's NTM
        // progress reply.
        assertEquals("[showMessage Insira ou passe o Cartão ACTION_INSERT_CARD, showMessage INSIRA OU PASSE O CARTAO WAIT]", app.calls.toString());
        // The terminal's final reply, GCR000027 followed by 27 characters of data (4 + 16 + 7), is
        // relayed as 000 plus that data, without the code and the length field.
        assertEquals("[000" + "0316" + "4111111111111111" + "3012ANA]", conn.sent.toString());
    }
}
