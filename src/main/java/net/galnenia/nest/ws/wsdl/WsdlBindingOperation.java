/*
 * Binding side of one operation: a protocol-specific imp plus binding params for input, output and
 * faults. Wsdl.initBinding fills only the parts the abstract operation has, so any of them may be
 * null.
 */
package net.galnenia.nest.ws.wsdl;

import java.util.ArrayList;
import java.util.List;

public class WsdlBindingOperation extends WsdlObject{

    private WsdlBindingOperationImp imp;
    private WsdlBindingParam input;
    private WsdlBindingParam output;
    private List<WsdlBindingParam> faults;

    public WsdlBindingOperationImp getImp() {
        return imp;
    }

    public void setImp(WsdlBindingOperationImp imp) {
        this.imp = imp;
    }

    public WsdlBindingParam getInput() {
        return input;
    }

    public void setInput(WsdlBindingParam input) {
        this.input = input;
    }

    public WsdlBindingParam getOutput() {
        return output;
    }

    public void setOutput(WsdlBindingParam output) {
        this.output = output;
    }

    public List<WsdlBindingParam> getFaults() {
        return faults;
    }

    public void setFaults(List<WsdlBindingParam> faults) {
        this.faults = faults;
    }

    /**
     * Appends to a list created on first use. Unlike WsdlBinding.addOperation, it leaves the
     * param's namespace unchanged. getFault returns the first fault with a given name.
     */
    public void addFault(WsdlBindingParam param){
        if(faults==null){
            faults = new ArrayList<>();
        }
        faults.add(param);
    }

    public WsdlBindingParam getFault(String name) {
        return Wsdl.getObject(faults,name);
    }
}
