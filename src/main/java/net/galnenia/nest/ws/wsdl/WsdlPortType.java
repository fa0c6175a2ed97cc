/*
 * Holds a portType's operations in the order they are added. Operations can be looked up by name
 * or by the single schema element their input carries.
 */
package net.galnenia.nest.ws.wsdl;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.nest.ws.xsd.XsdElement;

public class WsdlPortType extends WsdlObject {

    /* 操作集合 */
    private List<WsdlOperation> operations;

    public List<WsdlOperation> getOperations() {
        return operations;
    }

    public void setOperations(List<WsdlOperation> operations) {
        this.operations = operations;
    }

    public void addOperation(WsdlOperation operation) {
        if (operations == null) {
            operations = new ArrayList<>();
        }
        // namespace is the inherited field; an operation that already has a namespace keeps it.
        if (StringUtils.isEmpty(operation.getNamespace())) {
            operation.setNamespace(namespace);
        }
        operations.add(operation);
    }

    public WsdlOperation getOperation(String name) {
        return Wsdl.getObject(operations, name);
    }

    /**
     * Only operations whose input message has exactly one part can match, and that part's element
     * is compared by reference. The first match in list order is returned, or null when there is
     * none; a two-part input never matches.
     */
    public WsdlOperation getOperationForElement(XsdElement element) {
        if (operations != null) {
            for (WsdlOperation operation : operations) {
                WsdlParam input = operation.getInput();
                if (input != null) {
                    WsdlMessage message = input.getMessage();
                    if (message != null) {
                        List<WsdlPart> parts = message.getParts();
                        if (parts != null && parts.size() == 1 && parts.get(0).getElement() == element) {
                            return operation;
                        }
                    }
                }
            }
        }
        return null;
    }
}
