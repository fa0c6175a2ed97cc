/*
 * Holds an abstract WSDL operation from a portType: an optional parameter order, one input, one
 * output and any number of faults. The setters that take a message wrap it in a new WsdlParam that
 * has no name.
 */
package net.galnenia.nest.ws.wsdl;

import java.util.ArrayList;
import java.util.List;

public class WsdlOperation extends WsdlObject {

    /**
     * Part names taken from the parameterOrder attribute, split on single spaces by the parser;
     * null when that attribute is absent or empty.
     */
    private String[] parameterOrder;

    private WsdlParam input;

    private WsdlParam output;

    /**
     * Created lazily by addFault, so it stays null until the first fault is added.
     */
    private List<WsdlParam> faults;

    public String[] getParameterOrder() {
        return parameterOrder;
    }

    public void setParameterOrder(String[] parameterOrder) {
        this.parameterOrder = parameterOrder;
    }

    public WsdlParam getInput() {
        return input;
    }

    public void setInput(WsdlParam input) {
        this.input = input;
    }

    public void setInput(WsdlMessage message) {
        this.input = new WsdlParam(message);
    }

    public WsdlParam getOutput() {
        return output;
    }

    public void setOutput(WsdlParam output) {
        this.output = output;
    }

    public void setOuput(WsdlMessage message) {
        this.output = new WsdlParam(message);
    }

    public List<WsdlParam> getFaults() {
        return faults;
    }

    public void setFaults(List<WsdlParam> faults) {
        this.faults = faults;
    }

    public void addFault(WsdlParam fault) {
        if (faults == null) {
            faults = new ArrayList<>();
        }
        faults.add(fault);
    }

    public void addFault(String name, WsdlMessage message) {
        addFault(new WsdlParam(name, message));
    }

    public WsdlParam getFault(String name) {
        // Looks the fault up by name through Wsdl.getObject over the fault list, which can still
        // be null at this point.
        return Wsdl.getObject(faults, name);
    }
}
