/*
 * Checks that APOSMessagesHandler passes requests to the Pinpad under the pinpad's own flow names,
 * in call order, and that tableLoad stops after a refused init.
 */
package com.welvetix.zoopandroidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ingenico.lar.bc.Pinpad;
import com.ingenico.lar.bc.PinpadOutputHandler;

import org.junit.Test;

public class APOSMessagesHandlerTest {

    private final Pinpad pinpad = new Pinpad();
    private final PinpadOutputHandler output = new PinpadOutputHandler() {
    };
    private final TerminalMessagesHandler handler = new APOSMessagesHandler(pinpad, output);

    @Test
    public void requestsReachThePinpadWithTheirFlowNames() {
        handler.getCard("card");
        handler.getInfo("info");
        handler.getPIN("pin");
        handler.tableLoad("init", "rec");
        assertEquals("[getCard card, getInfo info, getPIN pin, tableLoadInit init, tableLoadRec rec, tableLoadEnd]", pinpad.requests.toString());
        // Two handler registrations are recorded, and both are the output passed to the
        // constructor.
        assertEquals(2, pinpad.handlers.size());
        assertSame(output, pinpad.handlers.get(0));
        assertSame(output, pinpad.handlers.get(1));
    }

    @Test
    public void aRefusedTableLoadInitSkipsRecordsAndEnd() {
        // With a table load already open, the handler's init is refused, so no record or end
        // request follows.
        pinpad.tableLoadInit("open");
        handler.tableLoad("init", "rec");
        assertEquals("[tableLoadInit open, tableLoadInit init]", pinpad.requests.toString());
    }
}
