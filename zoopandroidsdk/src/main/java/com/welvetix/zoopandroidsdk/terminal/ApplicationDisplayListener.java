/*
 * Shows SDK messages to the user, tagged by type, optionally with a comment.
 */
package com.welvetix.zoopandroidsdk.terminal;

public interface ApplicationDisplayListener {
     void showMessage(String message, TerminalMessageType messageType);
     void showMessage(String message, TerminalMessageType messageType, String comment);
}
