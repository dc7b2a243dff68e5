package com.welvetix.zoopandroidsdk;

import com.welvetix.zoopandroidsdk.commons.ZLog;
import com.welvetix.zoopandroidsdk.devices.IOConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The terminal link's framing: 0x16, the text, 0x17, then the CRC-16 (poly 0x1021, init 0) of the
 * text and 0x17, high byte first. A good frame is answered with ACK, a bad one with NAK; a sender
 * resends on NAK, three tries.
 */
public class TerminalProtocolChannel {

    static final byte SYN = 0x16;
    static final byte ETB = 0x17;
    static final byte ACK = 0x06;
    static final byte NAK = 0x15;

    static final int READ_OK = 0;
    static final int READ_NOTHING = 1;
    static final int READ_DAMAGED = 2;
    static final int READ_LINK_GONE = -1;

    private static final int SEND_TRIES = 3;
    private static final long ANSWER_TIMEOUT_MILLIS = 3000;
    private static final int REPLY_TIMEOUT_SECONDS = 30;

    private final IOConnection connection;

    public TerminalProtocolChannel(IOConnection pConnection) {
        connection = pConnection;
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

    static byte[] frame(String sText) {
        byte[] text = sText.getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = new byte[text.length + 4];
        frame[0] = SYN;
        System.arraycopy(text, 0, frame, 1, text.length);
        frame[text.length + 1] = ETB;
        int crc = crc16(frame, 1, text.length + 1);
        frame[text.length + 2] = (byte) (crc >> 8);
        frame[text.length + 3] = (byte) crc;
        return frame;
    }

    /**
     * Sends the text framed, and returns once the terminal has acknowledged it.
     */
    private void send(String sText) throws IOException {
        byte[] frame = frame(sText);
        for (int iTry = 0; iTry < SEND_TRIES; iTry++) {
            connection.write(frame);
            long lDeadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MILLIS;
            int iAnswer;
            do {
                iAnswer = connection.read(Math.max(1, lDeadline - System.currentTimeMillis()));
            } while (ACK != iAnswer && NAK != iAnswer && System.currentTimeMillis() < lDeadline);
            if (ACK == iAnswer) {
                return;
            }
            ZLog.t("terminal did not acknowledge " + sText.substring(0, Math.min(3, sText.length())) + ", try " + (iTry + 1));
        }
        throw new IOException("terminal did not acknowledge the command");
    }

    /**
     * Reads one frame into sbOut, answering ACK or NAK when pbAnswer. Returns READ_OK with the
     * text, READ_NOTHING when no frame came within the timeout in each of 1 + piRetries tries,
     * READ_DAMAGED for a bad frame, READ_LINK_GONE when the link is gone.
     */
    public int tryRead(StringBuilder sbOut, boolean pbAnswer, int piTimeoutSeconds, int piRetries) {
        try {
            int b;
            int iTry = 0;
            while (SYN != (b = connection.read(piTimeoutSeconds * 1000L))) {
                if (-1 == b && ++iTry > piRetries) {
                    return READ_NOTHING;
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            do {
                b = connection.read(ANSWER_TIMEOUT_MILLIS);
                if (-1 == b) {
                    return damaged(pbAnswer);
                }
                body.write(b);
            } while (ETB != b);
            int crcHigh = connection.read(ANSWER_TIMEOUT_MILLIS);
            int crcLow = connection.read(ANSWER_TIMEOUT_MILLIS);
            byte[] bytes = body.toByteArray();
            if (-1 == crcHigh || -1 == crcLow || crc16(bytes, 0, bytes.length) != ((crcHigh << 8) | crcLow)) {
                return damaged(pbAnswer);
            }
            if (pbAnswer) {
                connection.write(new byte[] { ACK });
            }
            sbOut.append(new String(bytes, 0, bytes.length - 1, StandardCharsets.ISO_8859_1));
            return READ_OK;
        } catch (IOException e) {
            ZLog.error("terminal link gone", e);
            return READ_LINK_GONE;
        }
    }

    private int damaged(boolean pbAnswer) throws IOException {
        if (pbAnswer) {
            connection.write(new byte[] { NAK });
        }
        return READ_DAMAGED;
    }

    /**
     * Synchronous: returns the reply's status and appends its data to sbOut. Asynchronous: returns
     * 0 once the terminal has acknowledged; the caller reads the replies with tryRead.
     */
    public int sendACommand(String sCommand, StringBuilder sbOut, Boolean pbAsync) throws IOException {
        send(sCommand);
        if (pbAsync) {
            return 0;
        }
        StringBuilder sbReply = new StringBuilder();
        int iResult;
        do {
            sbReply.setLength(0);
            iResult = tryRead(sbReply, true, REPLY_TIMEOUT_SECONDS, 0);
        } while (READ_DAMAGED == iResult);
        if (READ_OK != iResult) {
            throw new IOException("no reply from the terminal to " + sCommand.substring(0, 3));
        }
        String sReply = sbReply.toString();
        if (sReply.length() > 9) {
            sbOut.append(sReply.substring(9, 9 + Integer.parseInt(sReply.substring(6, 9))));
        }
        return Integer.parseInt(sReply.substring(3, 6));
    }

    public void terminalOpen() throws Exception {
        int iStatus = sendACommand("OPN", new StringBuilder(), false);
        if (0 != iStatus) {
            throw new Exception("terminal refused to open: " + iStatus);
        }
    }

    public int terminalDisplay(String sText) throws IOException {
        return sendACommand("DSP" + String.format("%03d", sText.length()) + sText, new StringBuilder(), false);
    }

    /**
     * The terminal's key serial number.
     */
    public String checkKeyMpos() throws IOException {
        StringBuilder sbKey = new StringBuilder();
        sendACommand("GDU", sbKey, false);
        return sbKey.toString();
    }
}
