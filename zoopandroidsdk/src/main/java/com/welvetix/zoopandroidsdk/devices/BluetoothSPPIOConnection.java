/*
 * Connects to a Bluetooth terminal over an RFCOMM socket on the serial port profile. The MAC
 * address is taken from the terminal JSON's "uri". Once the socket's streams are set,
 * IOConnection's reader thread polls readReceived. Writes go straight to the socket's output
 * stream and are flushed. Any failure while opening closes the socket and surfaces as an
 * IOException.
 */
package com.welvetix.zoopandroidsdk.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.welvetix.zoopandroidsdk.commons.Extras;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;
import com.welvetix.zoopandroidsdk.terminal.TerminalMessageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONObject;

/**
 * A Bluetooth terminal over an RFCOMM socket on the serial port profile.
 */
public class BluetoothSPPIOConnection extends IOConnection {

    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket = null;
    private InputStream inputStream;
    private OutputStream outputStream;

    @Override
    public void openConnection(JSONObject joTerminal, ApplicationDisplayListener applicationDisplayListener) throws IOException {
        applicationDisplayListener.showMessage("Conectando ao terminal Bluetooth", TerminalMessageType.WAIT_BLUETOOTH_CONNECTING);
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Discovery is cancelled first because Android's Bluetooth guide says an active
            // discovery slows a connection.
            adapter.cancelDiscovery();
            // A missing "uri" throws JSONException, and an invalid address throws in
            // getRemoteDevice. Both are caught below and wrapped.
            String sAddress = Extras.getMACAddressFromURI(joTerminal.getString("uri"));
            socket = adapter.getRemoteDevice(sAddress).createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            // Blocks until the link is up or fails with IOException.
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            release();
            throw e;
        } catch (Exception e) {
            release();
            throw new IOException("Bluetooth terminal not reachable", e);
        }
        // Must come after the streams are set, because the reader thread calls readReceived at
        // once.
        startReading();
        applicationDisplayListener.showMessage("Terminal Bluetooth conectado", TerminalMessageType.WAIT_BLUETOOTH_CONNECTED);
    }

    @Override
    public void write(byte[] data) throws IOException {
        outputStream.write(data);
        outputStream.flush();
    }

    @Override
    protected int readReceived(byte[] buffer) throws IOException {
        // Reading only what is available never blocks, so the reader loop keeps checking its open
        // flag. A return of 0 makes it sleep 5 ms.
        int iAvailable = inputStream.available();
        if (iAvailable <= 0) {
            return 0;
        }
        return inputStream.read(buffer, 0, Math.min(iAvailable, buffer.length));
    }

    @Override
    protected void release() {
        try {
            // release also runs after a failed open, when socket may still be null.
            if (null != socket) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
