/*
 * Protocol-specific binding data, identified by a name and the namespace of its WSDL elements.
 */
package net.galnenia.nest.ws.wsdl;

public interface WsdlBindingImp {

    public String getName();

    public String getNamespace();

}
