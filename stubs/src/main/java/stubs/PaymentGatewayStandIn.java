package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the payment gateway (a server that commands the payment terminal through the app,
 * which can't be had here), on MockWebServer at 127.0.0.1. It serves the terminal WebSocket (GTK,
 * CHR and card data in; DSA, GCR, ECL, CPS or CPF and END out, all computed from what it gets),
 * the settings GET and the receipt signature PUT, and keeps what it received.
 */
public class PaymentGatewayStandIn extends Dispatcher {

    public static final String TERMINAL_PATH = "/v1/card-present/terminal";

    private static final Pattern SETTINGS = Pattern.compile("/v1/marketplaces/[^/]+/sellers/[^/]+/settings");
    private static final Pattern RECEIPT = Pattern.compile("/v1/marketplaces/([^/]+)/receipts/([^/]+)");

    /** What the app sent on the WebSocket: text as String, binary as ByteString. */
    public final List<Object> received = Collections.synchronizedList(new ArrayList<Object>());
    /** The key of the last GTK message. */
    public volatile String terminalKey = null;
    /** Signature and Authorization header of each receipt, by "marketplaceId/receiptId". */
    public final Map<String, String> signatures = new ConcurrentHashMap<String, String>();
    public final Map<String, String> authorizations = new ConcurrentHashMap<String, String>();

    private final List<Object[]> settings = Collections.synchronizedList(new ArrayList<Object[]>());
    private final MockWebServer server = new MockWebServer();
    private final List<WebSocket> openSockets = new java.util.concurrent.CopyOnWriteArrayList<WebSocket>();

    /** Starts on 127.0.0.1 and returns the URL to put in place of the gateway's. */
    public String start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return "http://127.0.0.1:" + server.getPort();
    }

    public void stop() throws IOException {
        for (WebSocket webSocket : openSockets) {
            webSocket.close(1001, null);
        }
        server.shutdown();
    }

    /** A setting served to apps whose last update is older than updatedAtSeconds. */
    public void putSetting(String key, String value, long updatedAtSeconds) {
        settings.add(new Object[] { key, value, updatedAtSeconds });
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            String path = url.encodedPath();
            if (path.equals(TERMINAL_PATH)) {
                return new MockResponse().withWebSocketUpgrade(new TerminalSession());
            }
            if ("GET".equals(request.getMethod()) && SETTINGS.matcher(path).matches()) {
                return json(settingsSince(Long.parseLong(url.queryParameter("last_update"))));
            }
            Matcher receipt = RECEIPT.matcher(path);
            if ("PUT".equals(request.getMethod()) && receipt.matches()) {
                String form = request.getBody().readUtf8();
                String signature = URLDecoder.decode(form.substring(form.indexOf("signature=") + 10).split("&")[0], "UTF-8");
                String key = receipt.group(1) + "/" + receipt.group(2);
                signatures.put(key, signature);
                authorizations.put(key, String.valueOf(request.getHeader("Authorization")));
                return json(new JSONObject().put("id", receipt.group(2)).put("marketplace_id", receipt.group(1)).put("signature", signature));
            }
            return new MockResponse().setResponseCode(404);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private JSONObject settingsSince(long lastUpdateSeconds) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray items = new JSONArray();
        synchronized (settings) {
            for (Object[] setting : settings) {
                long updatedAt = (Long) setting[2];
                if (updatedAt > lastUpdateSeconds) {
                    items.put(new JSONObject().put("key", setting[0]).put("value", setting[1])
                            .put("updated_at", format.format(new Date(updatedAt * 1000))));
                }
            }
        }
        return new JSONObject().put("items", items);
    }

    /** One charge on one WebSocket. */
    private class TerminalSession extends WebSocketListener {

        /** The commands sent whose answers are still to come, in order. */
        private final ArrayDeque<String> awaitingAnswer = new ArrayDeque<String>();
        private int paymentType;
        private int installments;
        private long amount;
        private String cardNumber;
        private String expiryYYMM;
        private String holderName;
        private boolean awaitingLast4Digits = false;

        @Override
        public synchronized void onMessage(WebSocket webSocket, ByteString bytes) {
            received.add(bytes);
            String message = bytes.string(StandardCharsets.ISO_8859_1);
            try {
                if (message.startsWith("GTK")) {
                    terminalKey = message.substring(7, 7 + Integer.parseInt(message.substring(3, 6)));
                } else if (message.startsWith("CHR")) {
                    String body = message.substring(7);
                    int position = body.startsWith("99") ? 2 : 1;
                    paymentType = Integer.parseInt(body.substring(0, position));
                    installments = Integer.parseInt(body.substring(position, position + 2));
                    amount = Long.parseLong(body.substring(position + 2, position + 14));
                    String text = String.format("Valor %d,%02d", amount / 100, amount % 100);
                    // DSA: length counting its own three digits, text, message type 20 (WAIT_PROCESSING)
                    send(webSocket, "DSA" + String.format("%03d", text.length() + 3) + text + "020");
                    send(webSocket, "GCR" + String.format("%012d", amount));
                } else if (0 == bytes.getByte(0) && awaitingLast4Digits) {
                    awaitingLast4Digits = false;
                    boolean match = cardNumber.endsWith(message.substring(1)) && 5 == message.length();
                    finish(webSocket, match ? null : "Os digitos informados nao conferem");
                }
            } catch (Exception e) {
                webSocket.close(1011, String.valueOf(e.getMessage()));
            }
        }

        @Override
        public synchronized void onMessage(WebSocket webSocket, String text) {
            received.add(text);
            if ("GCR".equals(awaitingAnswer.poll())) {
                try {
                    cardRead(webSocket, text);
                } catch (Exception e) {
                    webSocket.close(1011, String.valueOf(e.getMessage()));
                }
            }
        }

        private void cardRead(WebSocket webSocket, String answer) throws JSONException {
            if (!answer.startsWith("000")) {
                finish(webSocket, "Cartao nao lido");
                return;
            }
            String data = answer.substring(3);
            String type = data.substring(0, 2);
            int length = Integer.parseInt(data.substring(2, 4));
            cardNumber = data.substring(4, 4 + length);
            expiryYYMM = data.substring(4 + length, 8 + length);
            holderName = data.substring(8 + length);
            SimpleDateFormat yymm = new SimpleDateFormat("yyMM");
            yymm.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (expiryYYMM.compareTo(yymm.format(new Date())) < 0) {
                finish(webSocket, "Cartao vencido");
            } else if (type.equals(PaymentTerminalStandIn.CARD_MAGNETIC_STRIPE)) {
                awaitingLast4Digits = true;
                webSocket.send("ECL");
            } else {
                finish(webSocket, null);
            }
        }

        private void finish(WebSocket webSocket, String error) throws JSONException {
            if (null != error) {
                String json = new JSONObject().put("error", new JSONObject()
                        .put("i18n_checkout_message_explanation", error).put("message", "Transacao nao autorizada")).toString();
                send(webSocket, "CPF000" + String.format("%03d", json.length()) + json);
            } else {
                String json = new JSONObject()
                        .put("id", UUID.randomUUID().toString().replace("-", ""))
                        .put("amount", amount)
                        .put("installments", installments)
                        .put("payment_type", 1 == paymentType ? "debit" : "credit")
                        .put("status", "succeeded")
                        .put("sales_receipt", UUID.randomUUID().toString().replace("-", ""))
                        .put("payment_method", new JSONObject()
                                .put("holder_name", holderName)
                                .put("first4_digits", cardNumber.substring(0, 4))
                                .put("last4_digits", cardNumber.substring(cardNumber.length() - 4))
                                .put("expiration_month", expiryYYMM.substring(2))
                                .put("expiration_year", "20" + expiryYYMM.substring(0, 2)))
                        .toString();
                send(webSocket, "CPS" + String.format("%06d", json.length()) + json);
            }
            send(webSocket, "END");
        }

        private void send(WebSocket webSocket, String command) {
            awaitingAnswer.add(command.substring(0, 3));
            webSocket.send(command);
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            openSockets.add(webSocket);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
            openSockets.remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            openSockets.remove(webSocket);
        }
    }
}
