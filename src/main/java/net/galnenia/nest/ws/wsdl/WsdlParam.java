/*
 * Ties an operation's input, output or fault to its message, and works out which of that message's
 * parts travel in the body.
 */
package net.galnenia.nest.ws.wsdl;

import java.util.List;

import net.galnenia.commons.util.CollectionUtils;

public class WsdlParam extends WsdlObject {
    private WsdlMessage message;

    public WsdlParam() {
    }

    public WsdlParam(WsdlMessage message) {
        this.message = message;
    }

    public WsdlParam(String name, WsdlMessage message) {
        // name is the field inherited from WsdlObject and is assigned directly.
        this.name = name;
        this.message = message;
    }

    public WsdlMessage getMessage() {
        return message;
    }

    public void setMessage(WsdlMessage message) {
        this.message = message;
    }

    /**
     * 获取body的部分
     */
    public List<WsdlPart> getBodyParts(WsdlBindingParam bindingParam) {
        // Returns null only when there is no message or the message has no parts. Otherwise the
        // full list is returned unless the binding param's extension lists body part names.
        if (message == null) {
            return null;
        }

        List<WsdlPart> parts = message.getParts();
        if (parts == null) {
            return null;
        }

        if (bindingParam == null) {
            return parts;
        }

        WsdlBindingParamImp paramImp = bindingParam.getImp();
        if (paramImp == null) {
            return parts;
        }

        String[] bodyParts = paramImp.getBodyParts();
        if (bodyParts == null || bodyParts.length == 0) {
            return parts;
        }

        // Keeps the listed parts in message order: parts a, b, c with bodyParts {"c", "a"} gives
        // a, c.
        return CollectionUtils.filter(parts, part -> CollectionUtils.contains(bodyParts, part.getName()));
    }
}
