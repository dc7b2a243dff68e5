/*
 * Declares the commands a terminal handler accepts, each chosen by one or two flow-name strings.
 */
package com.welvetix.zoopandroidsdk;

public interface TerminalMessagesHandler {

    void getCard(String flowName);
    void getInfo(String flowname);
    void getPIN(String flowName);
    void tableLoad(String initFlow, String recFlow);
}
