/*
 * Holds a WSDL service's ports, and lets callers add them or find one by name through
 * Wsdl.getObject.
 */
package net.galnenia.nest.ws.wsdl;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.StringUtils;

public class WsdlService extends WsdlObject {
    private List<WsdlPort> ports;

    public List<WsdlPort> getPorts() {
        return ports;
    }

    public void setPorts(List<WsdlPort> ports) {
        this.ports = ports;
    }

    /**
     * Creates the list on the first add. A port with no namespace takes the service's, which
     * serializePort later uses to qualify the port's binding reference.
     */
    public void addPort(WsdlPort port){
        if(ports == null)
            ports = new ArrayList<WsdlPort>();
        if(StringUtils.isEmpty(port.getNamespace()))
            port.setNamespace(namespace);
        ports.add(port);
    }
    public WsdlPort getPort(String name) {
        return Wsdl.getObject(ports, name);
    }
}
