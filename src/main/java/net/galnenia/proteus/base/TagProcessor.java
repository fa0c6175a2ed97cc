package net.galnenia.proteus.base;

import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.proteus.TemplateContext;

/**
 * Runs one tag. Compiled templates call doStart, run the body when doStart returns true, and
 * start again while doEnd returns false; release ends the run. The attribute values are worked
 * out before doStart: attributes whose condition is false are left out, a lone expression keeps
 * its value, other values become text.
 */
public abstract class TagProcessor {
    private TagElement element;
    private TagInfo tagInfo;
    private TemplateContext context;
    private TagProcessor parent;

    void init(TagElement element, TagInfo tagInfo, TemplateContext context) throws Exception {
        this.element = element;
        this.tagInfo = tagInfo;
        this.context = context;
        TagContext tagContext = TagContext.getTagContext(context);
        // The parent is read before evaluate and this processor becomes current only afterwards.
        // If evaluate throws, the current tag is unchanged, and since createProcessor sits outside
        // the compiled try block, release is not called.
        parent = tagContext.getCurrentTag();
        evaluate();
        tagContext.setCurrentTag(this);
    }

    /**
     * Works out the attribute values again, e.g. for each run of a repeated tag.
     */
    void evaluate() throws Exception {
        TagContext tagContext = TagContext.getTagContext(context);
        int line = element.getLine();
        // Cleared first, so a repeated run drops values from the last one, including attributes
        // whose condition has since become false.
        tagInfo.clear();
        for (TagAttribute attribute : tagInfo.getAttributes()) {
            String name = attribute.getName();
            // An attribute whose condition is false gets no map entry, so it is not written and
            // getBoundValue returns null.
            if (attribute.getCondition() != null && !context.calculateBoolean(attribute.getCondition(), line)) {
                continue;
            }
            List<AttributeItem> items = attribute.getValue().getValue();
            if (items.isEmpty()) {
                // No items: a null value, written as the bare attribute name.
                tagInfo.put(name, null);
                continue;
            }
            // Names starting with "on" in any case are scripts. The text before each expression
            // goes to the tag context while it is evaluated and is cleared afterwards, even when
            // evaluation fails.
            boolean script = name.toLowerCase().startsWith("on");
            StringBuilder buffer = new StringBuilder();
            Object result = null;
            for (AttributeItem item : items) {
                if (item.isEl()) {
                    if (script) {
                        tagContext.setAttribute(buffer.toString());
                    }
                    try {
                        result = context.calculateExpression(item.getS(), line);
                    } finally {
                        tagContext.setAttribute(null);
                    }
                    // A lone expression keeps its raw result. A null result adds nothing to text,
                    // so "a${x}" with x null gives "a".
                    if (items.size() > 1 && result != null) {
                        buffer.append(DataConvert.toString(result));
                    }
                } else {
                    buffer.append(item.getS());
                }
            }
            // Example: "${n}" with n = 5 stores the Integer 5; "n=${n}" stores the String "n=5".
            tagInfo.put(name, items.size() == 1 && items.get(0).isEl() ? result : buffer.toString());
        }
    }

    /**
     * Writes the start tag; returns whether the body runs (not when the tag has fixed inner HTML).
     */
    public boolean doStart() throws Exception {
        defaultDoStart();
        // Fixed inner HTML has already been written in place of the body, so the body is skipped.
        return tagInfo.getInnerHtml() == null;
    }

    /**
     * Runs the decorators, then writes the start tag and any fixed inner HTML.
     */
    protected void defaultDoStart() throws Exception {
        // Decorators see the worked-out values. Keys they add go after the existing ones, since
        // the map keeps insertion order.
        for (TagDecorator decorator : TagContext.getTagContext(context).getDecorators()) {
            decorator.decorate(tagInfo, this, context);
        }
        StringBuilder buffer = new StringBuilder("<").append(tagInfo.getTagName());
        for (Map.Entry<String, Object> entry : tagInfo.entrySet()) {
            buffer.append(' ').append(entry.getKey());
            // A null value writes the name alone, with no "=".
            if (entry.getValue() != null) {
                buffer.append("=\"").append(HtmlUtils.escapeAttribute(DataConvert.toString(entry.getValue()))).append('"');
            }
        }
        // A self-closed tag writes "/>", and doEnd then writes no end tag.
        buffer.append(tagInfo.isHasEndSymbol() ? "/>" : ">");
        context.write(buffer);
        if (tagInfo.getInnerHtml() != null) {
            context.write(tagInfo.getInnerHtml());
        }
    }

    /**
     * Writes the end tag when the tag was closed in the template; returns false to run the tag
     * again.
     */
    public boolean doEnd() throws Exception {
        // Uses the name as changed by transformers, not the name written in the template.
        if (element.getEndString() != null && !tagInfo.isHasEndSymbol()) {
            context.write("</" + tagInfo.getTagName() + ">");
        }
        return true;
    }

    /**
     * Ends the run: the parent becomes the current tag again.
     */
    public void release() {
        // Called from a finally block in compiled code, so the parent is restored when the body
        // throws too.
        TagContext.getTagContext(context).setCurrentTag(parent);
    }

    /**
     * Passes a bound value through the value transformers; the first result that is not null wins.
     */
    protected Object transformValue(Object value, String expression) throws Exception {
        for (TagValueTransformer transformer : TagContext.getTagContext(context).getValueTransformers()) {
            Object result = transformer.transform(value, expression, this);
            // Transformer order matters; null when no transformer handles the value.
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * The expression of a binding attribute: the lone ${...} expression, or the text itself.
     */
    protected String getExpression(String name) {
        TagAttribute attribute = tagInfo.getAttributeInfo(name);
        if (attribute == null) {
            return null;
        }
        List<AttributeItem> items = attribute.getValue().getValue();
        // Example: "${user.name}" gives "user.name"; plain "user.name" gives the text unchanged.
        if (items.size() == 1 && items.get(0).isEl()) {
            return items.get(0).getS();
        }
        return attribute.getString();
    }

    /**
     * The value of a binding attribute: the value of its lone expression, or its text evaluated as
     * an expression.
     */
    protected Object getBoundValue(String name) throws Exception {
        TagAttribute attribute = tagInfo.getAttributeInfo(name);
        // Null also when the attribute exists but its condition left it out of this run.
        if (attribute == null || !tagInfo.containsKey(name)) {
            return null;
        }
        List<AttributeItem> items = attribute.getValue().getValue();
        if (items.size() == 1 && items.get(0).isEl()) {
            return tagInfo.get(name);
        }
        String expression = getString(name);
        // Null or empty text gives null instead of being evaluated.
        return StringUtils.isEmpty(expression) ? null : context.calculateExpression(expression, element.getLine());
    }

    public String getString(String name) {
        Object value = tagInfo.get(name);
        // Null both for an absent attribute and for one written without a value.
        return value == null ? null : DataConvert.toString(value);
    }

    public void removeAttribute(String name) {
        tagInfo.removeAttribute(name);
    }

    public TagProcessor getParent() {
        return parent;
    }

    public TemplateContext getContext() {
        return context;
    }

    public String getTagName() {
        return tagInfo.getTagName();
    }

    public TagInfo getTagInfo() {
        return tagInfo;
    }
}
