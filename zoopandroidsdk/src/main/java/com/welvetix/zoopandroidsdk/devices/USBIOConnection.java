/*
 * Drives a USB terminal. Extras.getZoopUSBTerminals finds the attached device, whose permission
 * must already be granted. The code takes the first interface that has both a bulk in and a bulk
 * out endpoint, opens the device and claims that interface. Writes are blocking bulk transfers.
 * Reads queue a one-byte UsbRequest on the in endpoint and wait for it; the reader thread in
 * IOConnection calls readReceived in a loop. release gives back the interface and closes the
 * device.
 */
package com.welvetix.zoopandroidsdk.devices;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.welvetix.zoopandroidsdk.commons.Extras;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * A USB terminal: the attached device's interface with a bulk in and a bulk out endpoint.
 */
public class USBIOConnection extends IOConnection {

    /**
     * bulkTransfer gives up after this time and returns a negative count, which write turns into
     * IOException.
     */
    private static final int WRITE_TIMEOUT_MILLIS = 2000;

    private final Context context;
    private UsbDeviceConnection connection = null;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    private UsbRequest request;

    public USBIOConnection(Context pContext) {
        context = pContext;
    }

    @Override
    public void openConnection(JSONObject joTerminal, ApplicationDisplayListener applicationDisplayListener) throws IOException {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = Extras.getZoopUSBTerminals(context, usbManager, joTerminal);
        if (null == device) {
            throw new IOException("USB terminal not attached");
        }
        // No permission is requested here; the caller must have obtained it beforehand.
        if (!usbManager.hasPermission(device)) {
            throw new IOException("no permission for the USB terminal");
        }
        // The loop stops at the first interface that has both endpoints.
        for (int i = 0; i < device.getInterfaceCount() && null == usbInterface; i++) {
            UsbInterface candidate = device.getInterface(i);
            // Both endpoints are reset for each candidate, so one found on a rejected interface
            // can't pair with one from the next.
            endpointIn = null;
            endpointOut = null;
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint endpoint = candidate.getEndpoint(j);
                // Endpoints that are not bulk are skipped. When an interface has several bulk
                // endpoints in one direction, the last one found is kept.
                if (UsbConstants.USB_ENDPOINT_XFER_BULK == endpoint.getType()) {
                    if (UsbConstants.USB_DIR_IN == endpoint.getDirection()) {
                        endpointIn = endpoint;
                    } else {
                        endpointOut = endpoint;
                    }
                }
            }
            if (null != endpointIn && null != endpointOut) {
                usbInterface = candidate;
            }
        }
        if (null == usbInterface) {
            throw new IOException("USB terminal has no bulk interface");
        }
        connection = usbManager.openDevice(device);
        // force=true lets the claim succeed even when a kernel driver holds the interface.
        if (null == connection || !connection.claimInterface(usbInterface, true)) {
            // If openDevice returned null, release does nothing. If the claim failed, release
            // closes the opened device.
            release();
            throw new IOException("USB terminal can't be opened");
        }
        request = new UsbRequest();
        // The one request is bound to the in endpoint and queued again on every read.
        request.initialize(connection, endpointIn);
        startReading();
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (connection.bulkTransfer(endpointOut, data, data.length, WRITE_TIMEOUT_MILLIS) < 0) {
            throw new IOException("USB write failed");
        }
    }

    /**
     * One byte a request, so a read never waits for more than the terminal sends.
     */
    @Override
    protected int readReceived(byte[] buffer) throws IOException {
        // A new one-byte buffer is used for each request, and get(0) reads it by index whatever
        // its position.
        ByteBuffer byteBuffer = ByteBuffer.allocate(1);
        // requestWait blocks until a queued request completes. A failed queue, or any other
        // request coming back, returns -1, which ends the reader loop.
        if (!request.queue(byteBuffer) || request != connection.requestWait()) {
            return -1;
        }
        buffer[0] = byteBuffer.get(0);
        // Always 1, so the reader thread never sleeps between USB reads.
        return 1;
    }

    @Override
    protected void release() {
        if (null != connection) {
            if (null != usbInterface) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
        }
    }
}
