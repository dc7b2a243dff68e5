package com.ingenico.lar.bc;

/**
 * STAND-IN for the output handler of the Ingenico APOS built-in pinpad library, which no registry
 * serves. The app on such a device hands in its own; the SDK calls none of its members.
 */
public interface PinpadOutputHandler {
}
