package net.galnenia.nest.ws;

import net.galnenia.nest.ws.soap.SoapFault;

/**
 * A failed web service call or request; when it comes from a SOAP fault, the fault is kept and
 * its faultstring is the message.
 */
public class WsException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Null when built from a message only.
     */
    private SoapFault fault;

    public WsException(String message) {
        super(message);
    }

    public WsException(String message, Throwable cause) {
        super(message, cause);
    }

    public WsException(SoapFault fault) {
        // A null fault throws NullPointerException here; a null faultstring gives a null message.
        super(fault.getFaultstring());
        this.fault = fault;
    }

    /**
     * The fault to report, or null when none was given.
     */
    public SoapFault getFault() {
        return fault;
    }
}
