/*
 * Handles closing tags such as </div> by pairing each with the innermost matching entry on the
 * "TagStack" list filled by TagElementParser. A matched processor tag takes the following elements
 * as its body and keeps the end tag text. It is then transformed through the TagContext, after any
 * unclosed tags above it. A matched plain tag name, or no match at all, leaves the end tag as
 * text.
 */
package net.galnenia.proteus.base;

import java.util.List;

import net.galnenia.proteus.AbstractElementParser;
import net.galnenia.proteus.BaseTemplateParser;
import net.galnenia.proteus.StringElement;
import net.galnenia.proteus.TemplateElement;

public class TagEndParser extends AbstractElementParser {
    @Override
    protected String getStartTag() {
        return "</";
    }

    @Override
    protected String getEndTag() {
        return ">";
    }

    @Override
    public TemplateElement parse(String s, BaseTemplateParser.Context context) {
        // A TagElement is matched case-insensitively by its real name, but a plain entry is
        // compared exactly with the lowercased name.
        List<Object> tagElementList = (List<Object>) context.get("TagStack");
        if (tagElementList != null && tagElementList.size() > 0) {
            //~ remove end symbol "</" and ">"
            String tagName = s.substring(2, s.length() - 1).trim().toLowerCase();

            List<TemplateElement> elements = context.getElements().getElements();
            int n = tagElementList.size();
            for (int i = n - 1; i >= 0; i--) {
                Object obj = tagElementList.get(i);
                if (obj instanceof TagElement) {
                    TagElement tagElement = (TagElement) obj;
                    if (tagElement.getRealName().toLowerCase().equals(tagName)) {
                        TagContext tagContext = TagContext.getTagContext(context.getTemplateContext());
                        int m = elements.size();
                        for (int j = 0; j < m; j++) {
                            // The tag is found in the element list by identity; if it is absent,
                            // the search goes on to lower stack entries.
                            if (tagElement == elements.get(j)) {
                                // The result of removing at j + 1 becomes the body. Null is
                                // returned rather than a StringElement, the end text being kept on
                                // the tag.
                                tagElement.setInnerElement(context.getElements().remove(j + 1));
                                tagElement.setEndString(s);
                                // Open tags above the matched one were never closed; they are
                                // popped and transformed with no end string, before the tag whose
                                // body holds them.
                                for (int k = n - 1; k >= i; k--) {
                                    obj = tagElementList.remove(k);
                                    if (obj instanceof TagElement && obj != tagElement) {
                                        ((TagElement) obj).setEndString(null);
                                        tagContext.transform((TagElement) obj);
                                    }
                                }
                                tagContext.transform(tagElement);
                                return null;
                            }
                        }
                    }
                } else if (tagName.equals(obj)) {
                    // A text tag is closed by popping it and every entry above it, and the end tag
                    // stays as text.
                    for (int k = n - 1; k >= i; k--) {
                        tagElementList.remove(k);
                    }
                    return new StringElement(s);
                }
            }
        }
        //add new StringElement
        return new StringElement(s);
    }

    @Override
    public boolean isNestable() {
        return true;
    }

    @Override
    protected boolean isBeNestable() {
        return false;
    }
}
