/*
 * Hook that handles a custom XML element name, registered through addElementLoader.
 */
package net.galnenia.nest.xml;

import org.w3c.dom.Element;

public interface XmlInjectLoaderElementLoader {
    void load(Element element, XmlInjectLoader loader) throws Exception;
}
