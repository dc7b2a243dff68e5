package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for a payment terminal (a device that can't be had here). It speaks the terminal link's
 * framing (0x16, text, 0x17, CRC-16 poly 0x1021 init 0, high byte first; ACK 0x06, NAK 0x15)
 * over the given streams and holds one card. OPN, CLO and DSP answer 000; GDU answers a key serial
 * number made from its serial number; GCR answers an NTM text, then the card when it holds one;
 * any other command answers a non-zero status. Reads poll available(), as Robolectric's piped
 * streams need.
 */
public class PaymentTerminalStandIn {

    public static final String CARD_MAGNETIC_STRIPE = "00";
    public static final String CARD_CHIP = "03";

    private static final int SYN = 0x16, ETB = 0x17, ACK = 0x06, NAK = 0x15;

    /** The command texts received in good frames, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private final InputStream in;
    private final OutputStream out;
    private final String serialNumber;
    private volatile String cardData = null;
    private volatile boolean running = true;

    public PaymentTerminalStandIn(InputStream pIn, OutputStream pOut, String pSerialNumber) {
        in = pIn;
        out = pOut;
        serialNumber = pSerialNumber;
    }

    /** The card to read: type (CARD_*), card number, expiry YYMM and holder name. */
    public PaymentTerminalStandIn holdCard(String type, String number, String expiryYYMM, String holderName) {
        cardData = type + String.format("%02d", number.length()) + number + expiryYYMM + holderName;
        return this;
    }

    public PaymentTerminalStandIn start() {
        Thread thread = new Thread("payment terminal stand-in") {
            public void run() {
                try {
                    while (running) {
                        String text = readFrame();
                        if (null != text) {
                            received.add(text);
                            for (String reply : answer(text)) {
                                sendFrame(reply);
                            }
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // the link is gone
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        running = false;
    }

    private List<String> answer(String text) {
        List<String> replies = new ArrayList<String>();
        String command = text.substring(0, 3);
        if (command.equals("OPN") || command.equals("CLO") || command.equals("DSP")) {
            replies.add(command + "000");
        } else if (command.equals("GDU")) {
            replies.add(reply("GDU", "FFFF" + serialNumber));
        } else if (command.equals("GCR")) {
            replies.add(reply("NTM", "INSIRA OU PASSE O CARTAO"));
            if (null != cardData) {
                replies.add(reply("GCR", cardData));
            }
        } else {
            replies.add(command + "040");
        }
        return replies;
    }

    private static String reply(String command, String data) {
        return command + "000" + String.format("%03d", data.length()) + data;
    }

    static int crc16(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (0 != (crc & 0x8000)) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** The next byte, or -1 once stopped. */
    private int readByte() throws IOException, InterruptedException {
        while (running) {
            if (in.available() > 0) {
                return in.read();
            }
            Thread.sleep(5);
        }
        return -1;
    }

    /** One frame's text, answered ACK; null for a damaged frame, answered NAK. */
    private String readFrame() throws IOException, InterruptedException {
        int b;
        do {
            b = readByte();
            if (b < 0) {
                return null;
            }
        } while (SYN != b);
        List<Byte> body = new ArrayList<Byte>();
        do {
            b = readByte();
            if (b < 0) {
                return null;
            }
            body.add((byte) b);
        } while (ETB != b);
        int crc = (readByte() << 8) | readByte();
        byte[] bytes = new byte[body.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = body.get(i);
        }
        boolean good = crc16(bytes, 0, bytes.length) == crc;
        out.write(good ? ACK : NAK);
        out.flush();
        return good ? new String(bytes, 0, bytes.length - 1, StandardCharsets.ISO_8859_1) : null;
    }

    private void sendFrame(String text) throws IOException, InterruptedException {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = new byte[bytes.length + 4];
        frame[0] = SYN;
        System.arraycopy(bytes, 0, frame, 1, bytes.length);
        frame[bytes.length + 1] = ETB;
        int crc = crc16(frame, 1, bytes.length + 1);
        frame[bytes.length + 2] = (byte) (crc >> 8);
        frame[bytes.length + 3] = (byte) crc;
        for (int attempt = 0; attempt < 3; attempt++) {
            out.write(frame);
            out.flush();
            int answer;
            do {
                answer = readByte();
            } while (answer >= 0 && ACK != answer && NAK != answer);
            if (NAK != answer) {
                return;
            }
        }
    }
}
