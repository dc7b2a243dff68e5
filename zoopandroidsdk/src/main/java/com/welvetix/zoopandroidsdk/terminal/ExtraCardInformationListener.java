package com.welvetix.zoopandroidsdk.terminal;

/**
 * The gateway asks for card data; the app answers with ZoopTerminalTransaction's add* methods.
 */
public interface ExtraCardInformationListener {
     void cardLast4DigitsRequested();
     void cardCVCRequested();
     void cardExpirationDateRequested();
}
