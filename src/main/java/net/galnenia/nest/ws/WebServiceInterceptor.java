/*
 * Hooks around SOAP calls: accept picks the service types and methods they apply to, the
 * header-type methods name the input and output header classes, and the call hooks act on a
 * WsdlSoapInvoke.
 */
package net.galnenia.nest.ws;

import java.lang.reflect.Method;

public interface WebServiceInterceptor {
    boolean accept(Class<?> serviceType);

    boolean accept(Class<?> serviceType, Method method);

    Class<?> getInputHeaderType(Class<?> serviceType, Method method);

    Class<?> getOutputHeaderType(Class<?> serviceType, Method method);

    void beforeCall(WsdlSoapInvoke invoke) throws Exception;

    void afterCall(WsdlSoapInvoke invoke) throws Exception;

    Object getOutputHeader(WsdlSoapInvoke invoke) throws Exception;
}
