/*
 * Forwards terminal flow commands to a Pinpad, passing the output handler given at construction
 * along with card and PIN requests but not info requests. Table loading runs in three steps: init,
 * then records, then end.
 */
package com.welvetix.zoopandroidsdk;

import com.ingenico.lar.bc.Pinpad;
import com.ingenico.lar.bc.PinpadOutputHandler;

public class APOSMessagesHandler implements TerminalMessagesHandler {

    private Pinpad pinpad;
    private PinpadOutputHandler outputHandler;

    /**
     * Both references are stored without checks, so a null pinpad only shows up as a
     * NullPointerException on the first command.
     */
    public APOSMessagesHandler(Pinpad pinpad, PinpadOutputHandler outputHandler) {
        this.pinpad = pinpad;
        this.outputHandler = outputHandler;
    }

    @Override
    public void getCard(String flowName) {
        pinpad.getCard(flowName,outputHandler);
    }

    @Override
    public void getInfo(String flowName) {
        pinpad.getInfo(flowName);
    }

    @Override
    public void getPIN(String flowName) {
        pinpad.getPIN(flowName,outputHandler);
    }

    @Override
    public void tableLoad(String initFlow, String recFlow) {
        // Records are only loaded when the table load session started successfully
        if(pinpad.tableLoadInit(initFlow)==0){
            pinpad.tableLoadRec(recFlow);
            pinpad.tableLoadEnd();
        }
    }
}
