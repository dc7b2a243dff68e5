package com.ingenico.lar.bc;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the pinpad of the Ingenico APOS built-in pinpad library (a device library that no
 * registry serves). It keeps the requests it receives, in order, with their flow names, and holds
 * at most one table-load session.
 */
public class Pinpad {

    /** Each request as "method flowName", in the order received. */
    public final List<String> requests = new ArrayList<String>();
    /** The output handler of each request that carried one. */
    public final List<PinpadOutputHandler> handlers = new ArrayList<PinpadOutputHandler>();

    private boolean tableLoadOpen = false;

    public synchronized void getCard(String flowName, PinpadOutputHandler outputHandler) {
        requests.add("getCard " + flowName);
        handlers.add(outputHandler);
    }

    public synchronized void getInfo(String flowName) {
        requests.add("getInfo " + flowName);
    }

    public synchronized void getPIN(String flowName, PinpadOutputHandler outputHandler) {
        requests.add("getPIN " + flowName);
        handlers.add(outputHandler);
    }

    /** 0 when it opens a table-load session, non-zero when one is already open. */
    public synchronized int tableLoadInit(String flowName) {
        requests.add("tableLoadInit " + flowName);
        if (tableLoadOpen) {
            return 1;
        }
        tableLoadOpen = true;
        return 0;
    }

    public synchronized void tableLoadRec(String flowName) {
        requests.add("tableLoadRec " + flowName);
    }

    public synchronized void tableLoadEnd() {
        requests.add("tableLoadEnd");
        tableLoadOpen = false;
    }
}
