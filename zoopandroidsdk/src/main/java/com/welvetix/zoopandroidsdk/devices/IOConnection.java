package com.welvetix.zoopandroidsdk.devices;

import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The byte link to a payment terminal. Once open, one reader thread collects what the terminal
 * sends, so reads can wait with a timeout from any thread.
 */
public abstract class IOConnection {

    private final LinkedBlockingQueue<Byte> received = new LinkedBlockingQueue<Byte>();
    private volatile boolean open = false;

    /**
     * Throws IOException when the terminal can't be reached.
     */
    public abstract void openConnection(JSONObject joTerminal, ApplicationDisplayListener applicationDisplayListener) throws IOException;

    public abstract void write(byte[] data) throws IOException;

    /**
     * What the terminal has sent, into buffer; 0 when nothing yet, -1 when the link is gone.
     */
    protected abstract int readReceived(byte[] buffer) throws IOException;

    protected abstract void release();

    protected void startReading() {
        received.clear();
        open = true;
        Thread reader = new Thread("IOConnection reader") {
            public void run() {
                byte[] buffer = new byte[256];
                try {
                    while (open) {
                        int n = readReceived(buffer);
                        if (n < 0) {
                            break;
                        }
                        for (int i = 0; i < n; i++) {
                            received.add(buffer[i]);
                        }
                        if (0 == n) {
                            Thread.sleep(5);
                        }
                    }
                } catch (Exception e) {
                    // the link is gone
                }
                open = false;
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * The next byte (0 to 255), or -1 when none came within the timeout. Throws once the link is
     * gone and all it sent was read.
     */
    public int read(long lTimeoutMillis) throws IOException {
        try {
            Byte b = received.poll(lTimeoutMillis, TimeUnit.MILLISECONDS);
            if (null != b) {
                return b & 0xFF;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!open && received.isEmpty()) {
            throw new IOException("terminal connection closed");
        }
        return -1;
    }

    public void closeConnection() {
        open = false;
        release();
    }

    public void cancelConnection() {
        closeConnection();
    }
}
