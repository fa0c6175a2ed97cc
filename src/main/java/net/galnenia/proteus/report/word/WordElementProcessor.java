package net.galnenia.proteus.report.word;

import net.galnenia.proteus.TemplateContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a bound value of some type into a Word report in place of the template element, e.g. a
 * picture or a table built from the value.
 */
public interface WordElementProcessor {
    /**
     * Called with the bound value and the template element; the output goes into targetDocument
     * under parentNode.
     */
    void process(Object value, Element element, Node parentNode, Document targetDocument, TemplateContext context) throws Exception;
}
