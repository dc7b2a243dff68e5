package com.welvetix.zoopandroidsdk.terminal;

/**
 * A terminal operation refused, with its log code, message code and detail code.
 */
public class ZoopTerminalException extends Exception {

    public ZoopTerminalException(int piLogCode, int piMessageCode, int piDetailCode) {
        this(piLogCode, piMessageCode, piDetailCode, null);
    }

    public ZoopTerminalException(int piLogCode, int piMessageCode, int piDetailCode, String psMessage) {
        super(piLogCode + "/" + piMessageCode + "/" + piDetailCode + (null == psMessage ? "" : " " + psMessage));
    }
}
