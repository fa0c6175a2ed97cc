package net.galnenia.proteus.base;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.Filter;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.json.JsonSerializer;
import net.galnenia.proteus.TemplateContext;
import net.galnenia.proteus.TemplateElement;

/**
 * An expression "${...}" whose value is written; null writes nothing. "${@...}" writes the value
 * HTML-escaped. Inside a script tag, objects that are not simple values are written as JSON,
 * leaving out the properties the context's JS property filter rejects.
 */
public class ElElement implements TemplateElement {
    private static final String FILTER = ElElement.class.getName() + ".jsPropertyFilter";

    private final String el;
    private int line;

    public ElElement(String el) {
        this.el = el;
    }

    public String getEl() {
        return el;
    }

    /**
     * Sets the filter for the properties written as JSON in scripts.
     */
    public static void setJsPropertyFilter(TemplateContext context, Filter<PropertyInfo> filter) {
        context.setExtra(FILTER, filter);
    }

    public void write(TemplateContext context) throws Exception {
        boolean escape = el.startsWith("@");
        Object value = context.calculateExpression(escape ? el.substring(1) : el, line);
        if (value == null) {
            return;
        }
        if (TagContext.getTagContext(context).getCurrentTag() instanceof ScriptTagProcessor
                && !(value instanceof CharSequence) && !(value instanceof char[]) && !DataConvert.isBaseType(value)) {
            Filter<PropertyInfo> filter = context.getExtra(FILTER);
            StringBuilder buffer = new StringBuilder();
            new JsonSerializer(buffer, filter).serialize(value);
            context.write(buffer);
        } else {
            String s = DataConvert.toString(value);
            context.write(escape ? HtmlUtils.escapeAttribute(s) : s);
        }
    }

    @Override
    public int getLine() {
        return line;
    }

    @Override
    public void setLine(int line) {
        this.line = line;
    }

    @Override
    public String toString() {
        return "${" + el + "}";
    }
}
