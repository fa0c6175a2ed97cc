package net.galnenia.proteus.jsp;

import java.util.List;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.Tag;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.proteus.TemplateContext;
import net.galnenia.proteus.base.AttributeItem;
import net.galnenia.proteus.base.TagAttribute;
import net.galnenia.proteus.base.TagElement;
import net.galnenia.proteus.base.TagInfo;

/**
 * A JSP custom tag (classic Tag, IterationTag or BodyTag handler) in a template. Its attributes
 * are evaluated like other tag attributes (a lone ${...} keeps its value) and set as properties of
 * the handler, or as dynamic attributes when it has no such property.
 */
public class JspTagElement extends TagElement {
    private final String handlerClass;

    public JspTagElement(TagInfo tagInfo, String handlerClass, String tagName) {
        super(tagInfo, null, tagName);
        this.handlerClass = handlerClass;
    }

    /**
     * Makes the handler with its page context, parent and attributes, and makes it the current
     * tag.
     */
    public Tag createTag(TemplateContext context) throws Exception {
        JspPageContextImp pageContext = JspPageContextImp.get(context);
        Class<?> c = BeanUtils.getClassForName(handlerClass);
        Tag tag = (Tag) c.getDeclaredConstructor().newInstance();
        tag.setPageContext(pageContext);
        // The parent is whatever tag is current when this one is created.
        tag.setParent(pageContext.current);
        for (TagAttribute attribute : getTagInfo().getAttributes()) {
            Object value = evaluate(attribute, context);
            try {
                // When the property lookup or set throws NoSuchMethodException, the value goes to
                // setDynamicAttribute with a null URI. A handler without DynamicAttributes gets
                // the exception back.
                BeanUtils.getProperty(c, attribute.getName()).setObject(tag, value);
            } catch (NoSuchMethodException ex) {
                if (!(tag instanceof DynamicAttributes)) {
                    throw ex;
                }
                ((DynamicAttributes) tag).setDynamicAttribute(null, attribute.getName(), value);
            }
        }
        // The handler becomes current only after all attributes are set. A failing attribute
        // leaves the current tag unchanged.
        pageContext.current = tag;
        return tag;
    }

    private Object evaluate(TagAttribute attribute, TemplateContext context) throws Exception {
        List<AttributeItem> items = attribute.getValue().getValue();
        // An attribute with no items gives null, not an empty string.
        if (items.isEmpty()) {
            return null;
        }
        // A lone EL item keeps its type: ${count} gives whatever the expression yields. Mixed text
        // gives a String; with x = 1, "a${x}b" gives "a1b".
        if (items.size() == 1 && items.get(0).isEl()) {
            return context.calculateExpression(items.get(0).getS(), getLine());
        }
        StringBuilder buffer = new StringBuilder();
        for (AttributeItem item : items) {
            if (item.isEl()) {
                Object value = context.calculateExpression(item.getS(), getLine());
                // An EL item that is null adds nothing: "a${x}" with x null gives "a".
                if (value != null) {
                    buffer.append(DataConvert.toString(value));
                }
            } else {
                buffer.append(item.getS());
            }
        }
        return buffer.toString();
    }

    /**
     * Starts the body after doStartTag gave result: a buffered body of a BodyTag gets a body
     * content. Returns whether a body content was pushed.
     */
    public boolean startBody(Tag tag, int result, TemplateContext context) throws Exception {
        // Only EVAL_BODY_BUFFERED on a BodyTag pushes a body content. Any other result writes the
        // body to the current writer. True tells the compiled code to pop exactly once.
        if (result == BodyTag.EVAL_BODY_BUFFERED && tag instanceof BodyTag) {
            BodyTag bodyTag = (BodyTag) tag;
            bodyTag.setBodyContent(JspPageContextImp.get(context).pushBody());
            bodyTag.doInitBody();
            return true;
        }
        return false;
    }

    public void endBody(TemplateContext context) {
        JspPageContextImp.get(context).popBody();
    }

    /**
     * Ends the run of the handler: its parent becomes the current tag again.
     */
    public void release(Tag tag, TemplateContext context) {
        // The parent is restored before release, so the handler may clear its own fields,
        // including the parent.
        JspPageContextImp.get(context).current = tag.getParent();
        tag.release();
    }
}
