/*
 * Stand-in for the Morpho fingerprint sensor and its SDK (a device that cannot be had here). See MorphoDevice for how
 * the sensor takes its input on this machine.
 */
package com.morpho.morphosmart.sdk;

/**
 * What the sensor reports to the observer during an acquisition: its type is the CallbackMask value; the message is
 * the instruction text (COMMAND), a MorphoImage (IMAGE) or the quality 0-100 as an Integer (CODEQUALITY, DETECTQUALITY).
 */
public class CallbackMessage {
    private final int messageType;
    private final Object message;

    CallbackMessage(int messageType, Object message) {
        this.messageType = messageType;
        this.message = message;
    }

    public int getMessageType() {
        return messageType;
    }

    public Object getMessage() {
        return message;
    }
}
