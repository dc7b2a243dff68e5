/*
 * Holds the gateway WebSocket for one charge beside the terminal's IOConnection. connect() blocks
 * on a latch until OkHttp reports open or failure, and each later text frame is passed to the
 * MessagesHandler, which is built with this Connection so it can answer through it. The listener
 * callbacks keep checkConnection current. connect() must succeed before any send, since webSocket
 * is only assigned there.
 */
package com.welvetix.zoopandroidsdk;

import com.welvetix.zoopandroidsdk.commons.Extras;
import com.welvetix.zoopandroidsdk.commons.Resources;
import com.welvetix.zoopandroidsdk.commons.ZLog;
import com.welvetix.zoopandroidsdk.devices.IOConnection;
import com.welvetix.zoopandroidsdk.sessions.Retrofit;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * The gateway's WebSocket for one charge, beside the terminal's port. Every text message from the
 * gateway goes to the MessagesHandler.
 */
public class Connection {

    /**
     * Bounds connect()'s wait: if neither onOpen nor onFailure fires within 30 seconds, the socket
     * is cancelled and an IOException is thrown.
     */
    private static final long CONNECT_TIMEOUT_SECONDS = 30;

    public IOConnection sp;
    /**
     * True only between onOpen and a close, failure or local close or cancel; connect() reads it
     * after the latch because both open and failure release the latch.
     */
    public volatile boolean checkConnection = false;
    public volatile boolean paymentSuccessful = false;
    private volatile boolean paymentFailed = false;

    private final MessagesHandler messagesHandler;
    private WebSocket webSocket = null;

    public Connection(TerminalProtocolChannel tpc, IOConnection pSerialPort) {
        sp = pSerialPort;
        messagesHandler = new MessagesHandler(tpc, this);
    }

    public MessagesHandler getMessageHandler() {
        return messagesHandler;
    }

    public void setApplicationDisplayListener(ApplicationDisplayListener applicationDisplayListener) {
        messagesHandler.setApplicationDisplayListener(applicationDisplayListener);
    }

    public void setPaymentSuccessful(boolean pbPaymentSuccessful) {
        paymentSuccessful = pbPaymentSuccessful;
    }

    public void setPaymentFailed(boolean pbPaymentFailed) {
        paymentFailed = pbPaymentFailed;
    }

    public boolean isPaymentFailed() {
        return paymentFailed;
    }

    /**
     * Opens the WebSocket to the terminal endpoint, closing an earlier one first, and returns once
     * it is open.
     */
    public void connect() throws Exception {
        // Closing first means a second connect() replaces the earlier socket instead of leaving
        // two open.
        closeConnection();
        final CountDownLatch opened = new CountDownLatch(1);
        Request request = new Request.Builder().url(Extras.getURL(Resources.TERMINAL_WEBSOCKET_ENDPOINT)).build();
        // newWebSocket returns at once and the callbacks run on OkHttp's threads, which is why the
        // latch is needed.
        webSocket = Retrofit.getInstance().getNewHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                checkConnection = true;
                opened.countDown();
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                try {
                    // Handler exceptions are logged and not rethrown, so the listener returns
                    // normally.
                    messagesHandler.handleServerMessage(text);
                } catch (Exception e) {
                    ZLog.error("error handling gateway message " + text, e);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                checkConnection = false;
                // Answers the peer's close with the same code to complete the close handshake.
                ws.close(code, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                checkConnection = false;
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                checkConnection = false;
                // Releasing the latch on failure too keeps connect() from waiting out the full
                // timeout; checkConnection is false, so connect() then throws.
                opened.countDown();
            }
        });
        // For example, a refused connection after 2 seconds releases the latch with
        // checkConnection false, so the socket is cancelled and connect() throws.
        if (!opened.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS) || !checkConnection) {
            webSocket.cancel();
            throw new IOException("gateway connection failed");
        }
    }

    public void sendData(ByteString data) {
        webSocket.send(data);
    }

    public void sendCommandResponseToServer(int iResponseCode) {
        sendCommandResponseToServer(iResponseCode, new StringBuilder());
    }

    public void sendCommandResponseToServer(int iResponseCode, StringBuilder sbData) {
        // The code is zero-padded to three digits with the data appended, e.g. 5 and "AB" send
        // "005AB".
        webSocket.send(String.format("%03d", iResponseCode) + sbData);
    }

    public void closeConnection() {
        if (null != webSocket) {
            // Code 1000 is a normal closure and lets messages already queued go out first, unlike
            // cancel() below, which drops them.
            webSocket.close(1000, null);
        }
        checkConnection = false;
    }

    public void cancelConnectionWebsocket() {
        if (null != webSocket) {
            webSocket.cancel();
        }
        checkConnection = false;
    }

    public void cancelConnection() {
        cancelConnectionWebsocket();
        // Also cancels the terminal port, unlike cancelConnectionWebsocket, which leaves it open.
        sp.cancelConnection();
    }
}
