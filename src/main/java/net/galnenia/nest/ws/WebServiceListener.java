/*
 * Callbacks around WebServiceCall.call: beforeCall gets the request bytes, and afterCall gets the
 * response bytes, HTTP status and elapsed milliseconds.
 */
package net.galnenia.nest.ws;

import net.galnenia.nest.ws.wsdl.WsdlOperation;

public interface WebServiceListener {
    void beforeCall(WebServiceCall serviceCall, WsdlOperation wsdlOperation, Object message, byte[] content) throws Exception;

    void afterCall(WebServiceCall serviceCall, WsdlOperation wsdlOperation, Object message, byte[] content, int status, long consume) throws Exception;
}
