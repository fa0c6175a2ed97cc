/*
 * Binds a port type to one protocol. It holds the protocol namespace that Wsdl.getBinding matches
 * on, the imp built by the initializer, a reference to the port type, and binding operations
 * looked up by name.
 */
package net.galnenia.nest.ws.wsdl;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.StringUtils;

public class WsdlBinding extends WsdlObject {

    private String impNamespace;
    private WsdlBindingImp imp;
    private WsdlPortType type; //指向的porttype
    private List<WsdlBindingOperation> operations;//对应的operation

    public String getImpNamespace() {
        return impNamespace;
    }

    public void setImpNamespace(String impNamespace) {
        this.impNamespace = impNamespace;
    }

    public WsdlBindingImp getImp() {
        return imp;
    }

    public void setImp(WsdlBindingImp imp) {
        this.imp = imp;
    }

    public WsdlPortType getType() {
        return type;
    }

    public void setType(WsdlPortType type) {
        this.type = type;
    }

    public List<WsdlBindingOperation> getOperations() {
        return operations;
    }

    public void setOperations(List<WsdlBindingOperation> operations) {
        this.operations = operations;
    }

    public void addOperation(WsdlBindingOperation operation) {
        if (operations == null) {
            operations = new ArrayList<>();
        }
        // An operation without a namespace takes the binding's namespace, so the binding should
        // get its namespace, as Wsdl.addBinding gives it, before operations are added.
        if (StringUtils.isEmpty(operation.getNamespace())) {
            operation.setNamespace(namespace);
        }
        operations.add(operation);
    }

    public WsdlBindingOperation getOperation(String name) {
        return Wsdl.getObject(operations, name);
    }

}
