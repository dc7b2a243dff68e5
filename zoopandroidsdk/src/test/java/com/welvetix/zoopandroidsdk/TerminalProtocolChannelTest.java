/*
 * Tests TerminalProtocolChannel, which sends commands to a payment terminal over an IOConnection
 * and reads framed replies. The tests run it against a PaymentTerminalStandIn wired to
 * Robolectric's Bluetooth socket or USB connection streams. Each test opens the connection first
 * and only then builds the channel on it. Besides plain commands, they cover asynchronous commands
 * read one reply at a time, resending after a damaged outgoing frame, rejecting a damaged incoming
 * frame, and failures to open a Bluetooth or USB connection.
 */
package com.welvetix.zoopandroidsdk;

import static com.welvetix.zoopandroidsdk.TestSupport.TERMINAL_ADDRESS;
import static com.welvetix.zoopandroidsdk.TestSupport.TERMINAL_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.welvetix.zoopandroidsdk.TestSupport.Recorder;
import com.welvetix.zoopandroidsdk.commons.Extras;
import com.welvetix.zoopandroidsdk.devices.BluetoothSPPIOConnection;
import com.welvetix.zoopandroidsdk.devices.IOConnection;
import com.welvetix.zoopandroidsdk.devices.USBIOConnection;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import stubs.PaymentGatewayStandIn;
import stubs.PaymentTerminalStandIn;

/**
 * OpenedUsbManager replaces the UsbManager shadow, so the test can reach the UsbDeviceConnection
 * the SDK opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.OpenedUsbManager.class)
public class TerminalProtocolChannelTest {

    private PaymentGatewayStandIn gateway;
    private PaymentTerminalStandIn terminal;
    private final Recorder app = new Recorder();
    private final JSONObject bluetoothTerminal = new JSONObject().put("uri", "btspp://" + TERMINAL_ADDRESS);

    /**
     * Declares Exception because the field initializer's JSONObject.put throws the checked
     * JSONException.
     */
    public TerminalProtocolChannelTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        gateway = TestSupport.startApp();
        TestSupport.pair(TERMINAL_NAME, TERMINAL_ADDRESS);
    }

    @After
    public void tearDown() throws Exception {
        // Only the tests that call bluetoothChannel, plus the USB test, start a terminal.
        if (null != terminal) {
            terminal.stop();
        }
        gateway.stop();
    }

    private TerminalProtocolChannel bluetoothChannel(IOConnection connection) throws Exception {
        // Starts the terminal on the socket first, then opens the SDK side and wraps it in a
        // channel.
        terminal = TestSupport.bluetoothTerminal().start();
        connection.openConnection(bluetoothTerminal, app);
        return new TerminalProtocolChannel(connection);
    }

    @Test
    public void commandsOverBluetooth() throws Exception {
        TerminalProtocolChannel channel = bluetoothChannel(new BluetoothSPPIOConnection());
        // Opening reports the connecting message and then the connected message through the
        // recorder.
        app.await("showMessage Conectando ao terminal Bluetooth WAIT_BLUETOOTH_CONNECTING");
        app.await("showMessage Terminal Bluetooth conectado WAIT_BLUETOOTH_CONNECTED");
        channel.terminalOpen();
        assertEquals(0, channel.terminalDisplay("Ola"));
        // FFFF followed by the serial given to the terminal in TestSupport.bluetoothTerminal.
        assertEquals("FFFF12345678", channel.checkKeyMpos());
        // Index 0 holds the OPN sent by terminalOpen.
        assertEquals("DSP003Ola", terminal.received.get(1));
        StringBuilder data = new StringBuilder();
        // An unknown command gets code 40 and no data.
        assertEquals(40, channel.sendACommand("XYZ", data, false));
        assertEquals("", data.toString());
    }

    @Test
    public void commandsOverUsb() throws Exception {
        TestSupport.attachUsb(TestSupport.USB_VENDOR, TestSupport.USB_PRODUCT, true);
        final IOConnection connection = new USBIOConnection(TestSupport.app());
        // Opening runs on its own thread while this thread waits for the SDK to open the USB
        // device and then starts the terminal on that connection. join waits for the open to
        // finish before the channel is used.
        Thread opening = new Thread() {
            public void run() {
                try {
                    connection.openConnection(Extras.getZoopTerminalJSONObjectForUSBPinpad("PAX", "D180",
                            TestSupport.USB_VENDOR, TestSupport.USB_PRODUCT, "now"), app);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        opening.start();
        terminal = TestSupport.usbTerminalOnceOpened().start();
        opening.join();
        TerminalProtocolChannel channel = new TerminalProtocolChannel(connection);
        channel.terminalOpen();
        // The serial differs from the Bluetooth test's one, which shows the reply came over USB.
        assertEquals("FFFF87654321", channel.checkKeyMpos());
    }

    @Test
    public void anAsyncCommandIsReadReplyByReply() throws Exception {
        TerminalProtocolChannel channel = bluetoothChannel(new BluetoothSPPIOConnection());
        terminal.holdCard(PaymentTerminalStandIn.CARD_CHIP, "4111111111111111", "3012", "ANA");
        // In async mode the call returns 0 once the command is sent, and the replies are left to
        // tryRead.
        assertEquals(0, channel.sendACommand("GCR000000000100", new StringBuilder(), true));
        StringBuilder reply = new StringBuilder();
        // Each tryRead returns one reply: first the NTM progress text of 24 characters, then the
        // final GCR reply.
        assertEquals(0, channel.tryRead(reply, true, 5, 0));
        assertEquals("NTM000024INSIRA OU PASSE O CARTAO", reply.toString());
        // Cleared so each assertion sees only the reply just read.
        reply.setLength(0);
        assertEquals(0, channel.tryRead(reply, true, 5, 0));
        assertEquals("GCR000027" + "0316" + "4111111111111111" + "3012ANA", reply.toString());
        reply.setLength(0);
        // With no reply left, tryRead returns 1 and leaves the builder empty.
        assertEquals(1, channel.tryRead(reply, true, 1, 0));
        assertEquals("", reply.toString());
    }

    @Test
    public void aDamagedFrameIsNakedAndSentAgain() throws Exception {
        // Damages only the first write longer than four bytes, by flipping bit 0x20 of its third
        // byte. Shorter writes, and every write after that one, pass through untouched.
        TerminalProtocolChannel channel = bluetoothChannel(new BluetoothSPPIOConnection() {
            boolean damaged = false;

            @Override
            public void write(byte[] data) throws IOException {
                byte[] sent = data.clone();
                if (!damaged && sent.length > 4) {
                    damaged = true;
                    sent[2] ^= 0x20;
                }
                super.write(sent);
            }
        });
        channel.terminalOpen();
        // The terminal accepts only the resent, intact frame, so it records a single OPN.
        assertEquals("[OPN]", terminal.received.toString());
    }

    @Test
    public void aDamagedReplyIsNaked() throws Exception {
        // The shadow socket for the terminal's address, used to feed bytes in and to read what the
        // channel writes back.
        ShadowBluetoothSocket socket = shadowOf(ShadowBluetoothDevice.newInstance(TERMINAL_ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID()));
        IOConnection connection = new BluetoothSPPIOConnection();
        connection.openConnection(bluetoothTerminal, app);
        byte[] frame = TerminalProtocolChannel.frame("OPN000");
        // Flips the low bit of the frame's last byte.
        frame[frame.length - 1] ^= 1;
        socket.getInputStreamFeeder().write(frame);
        // The damaged reply yields 2, and the first byte the channel writes back must be 0x15.
        assertEquals(2, new TerminalProtocolChannel(connection).tryRead(new StringBuilder(), true, 5, 0));
        assertEquals(0x15, socket.getOutputStreamSink().read());
    }

    @Test
    public void aTerminalThatCantBeReachedThrows() throws Exception {
        // Closes the terminal's socket in advance so the Bluetooth open fails.
        ShadowBluetoothDevice.newInstance(TERMINAL_ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        JSONObject usbTerminal = Extras.getZoopTerminalJSONObjectForUSBPinpad("PAX", "D180", TestSupport.USB_VENDOR, TestSupport.USB_PRODUCT, "now");
        // Three cases: Bluetooth with a closed socket, USB with no device attached, and USB
        // attached without permission.
        IOConnection[] connections = { new BluetoothSPPIOConnection(), new USBIOConnection(TestSupport.app()), new USBIOConnection(TestSupport.app()) };
        for (int i = 0; i < connections.length; i++) {
            if (2 == i) {
                TestSupport.attachUsb(TestSupport.USB_VENDOR, TestSupport.USB_PRODUCT, false);
            }
            try {
                connections[i].openConnection(0 == i ? bluetoothTerminal : usbTerminal, app);
                fail("opened an unreachable terminal " + i);
            } catch (IOException expected) {
                // Each failure must carry a message.
                assertTrue(null != expected.getMessage());
            }
        }
    }
}
