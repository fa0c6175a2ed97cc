package net.galnenia.arachne;

import java.util.Map;

import net.galnenia.commons.util.TypeValue;

/**
 * Adds or changes the attributes of a form field tag while a page is rendered. typeValue holds
 * the type and value of the form property the field is bound to, and may be null.
 */
public interface FieldDecorator {

    /**
     * Returns nothing, so changes must be made directly in the attributes map.
     */
    void decorate(String tagName, String name, TypeValue typeValue, Map<String, Object> attributes, ForwardContext forwardContext)
            throws Exception;

}
