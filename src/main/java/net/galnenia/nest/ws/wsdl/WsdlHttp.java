/*
 * HTTP binding data: it reports the name http and the WSDL HTTP namespace, and holds the verb the
 * caller sets.
 */
package net.galnenia.nest.ws.wsdl;

public class WsdlHttp implements WsdlBindingImp {

    private String verb;

    public String getVerb() {
        return verb;
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    @Override
    public String getName() {
        return "http";
    }

    @Override
    public String getNamespace() {
        return "http://schemas.xmlsoap.org/wsdl/http/";
    }
}
