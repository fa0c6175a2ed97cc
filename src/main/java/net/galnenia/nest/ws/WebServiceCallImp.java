/*
 * Strategy for one binding kind, called by WebServiceCall in three steps per call: build the HTTP
 * body from the arguments, send it, and turn the response bytes into a value of the requested
 * type, each step receiving the calling WebServiceCall.
 */
package net.galnenia.nest.ws;

import java.lang.reflect.Type;

import net.galnenia.commons.httpclient.HttpContent;
import net.galnenia.commons.httpclient.HttpResponse;
import net.galnenia.nest.ws.wsdl.WsdlBindingOperation;
import net.galnenia.nest.ws.wsdl.WsdlOperation;

public interface WebServiceCallImp {
    HttpContent createBody(WebServiceCall serviceCall, WsdlBindingOperation bindingOperation, WsdlOperation wsdlOperation, Object[] args, Object message) throws Exception;

    Object parseReturn(WebServiceCall serviceCall, WsdlOperation wsdlOperation, WsdlBindingOperation bindingOperation, byte[] content, Type returnType, Object message) throws Exception;

    HttpResponse connect(WebServiceCall serviceCall, WsdlOperation wsdlOperation, WsdlBindingOperation bindingOperation, HttpContent content) throws Exception;
}
