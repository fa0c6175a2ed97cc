package net.galnenia.nest.ws;

import net.galnenia.nest.ws.wsdl.WsdlOperation;

/**
 * Stands for a listener configured by bean name only; WebServiceFactory replaces it with the
 * container's WebServiceListener of that name before any call, so its own methods do nothing.
 */
public class BeanWebServiceListener implements WebServiceListener {
    /**
     * The bean name that WebServiceFactory resolves; it is stored as given and not checked here.
     */
    private final String name;

    public BeanWebServiceListener(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Empty because calls reach the named bean, never this placeholder.
     */
    @Override
    public void beforeCall(WebServiceCall serviceCall, WsdlOperation wsdlOperation, Object message, byte[] content) throws Exception {
    }

    @Override
    public void afterCall(WebServiceCall serviceCall, WsdlOperation wsdlOperation, Object message, byte[] content, int status, long consume) throws Exception {
    }
}
