package net.galnenia.proteus.jsp;

import net.galnenia.proteus.BaseTemplateParser;
import net.galnenia.proteus.base.TagEndParser;

/**
 * End tags "&lt;/prefix:name&gt;" of declared tag libraries; they close their JSP tag like any other
 * tag.
 */
public class JspTagEndParser extends TagEndParser {
    @Override
    public String matchStartTag(String s, BaseTemplateParser.Context context) {
        // The name starts at index 2, after "</". It matches only a tag known to the library of a
        // declared prefix.
        String name = s.startsWith("</") ? JspTagElementParser.getName(s, 2) : null;
        return name != null && JspTagElementParser.getHandlerClass(name, context) != null ? "</" : null;
    }
}
