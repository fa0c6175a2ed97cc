package net.galnenia.proteus.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnenia.proteus.TemplateContext;

/**
 * A tag: its name, its attributes as parsed, and whether it closes itself. While the tag runs, a
 * copy of it is also the map of the attribute values worked out for that run (name to value,
 * null for an attribute without a value), which decorators may change before it is written.
 */
public class TagInfo extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;
    /**
     * Group 1 is the text between "${" and the first "}", so an expression cannot contain a
     * closing brace.
     */
    private static final Pattern ELPATTERN = Pattern.compile("\\$\\{([^\\}]*)\\}");

    private String tagName;
    private List<TagAttribute> attributes = new ArrayList<TagAttribute>();
    private boolean hasEndSymbol;
    private String innerHtml;
    private boolean transformed;
    private boolean tagBefore;
    private transient TemplateContext context;

    public TagInfo() {
    }

    /**
     * A copy for one run: the attribute list is copied, the values map starts empty.
     */
    TagInfo(TagInfo tagInfo) {
        tagName = tagInfo.tagName;
        attributes = new ArrayList<TagAttribute>(tagInfo.attributes);
        hasEndSymbol = tagInfo.hasEndSymbol;
        innerHtml = tagInfo.innerHtml;
        context = tagInfo.context;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public List<TagAttribute> getAttributes() {
        return attributes;
    }

    /**
     * The attribute of that name, ignoring case, or null.
     */
    public TagAttribute getAttributeInfo(String name) {
        for (TagAttribute attribute : attributes) {
            // Names match ignoring case; with duplicates the first one wins.
            if (attribute.getName().equalsIgnoreCase(name)) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Sets an attribute from template text, where ${...} parts are expressions. An existing
     * attribute keeps its place and condition.
     */
    public void setAttribute(String name, String value) {
        // Example: "a${x}b" gives text "a", expression "x", text "b"; "${x}" gives one expression
        // item.
        List<AttributeItem> items = new ArrayList<AttributeItem>();
        Matcher matcher = ELPATTERN.matcher(value);
        int pos = 0;
        while (matcher.find()) {
            if (matcher.start() > pos) {
                items.add(new AttributeItem(value.substring(pos, matcher.start()), false));
            }
            items.add(new AttributeItem(matcher.group(1), true));
            pos = matcher.end();
        }
        // An empty value still gets one empty text item, so it is written as name="" rather than
        // read as an attribute without a value.
        if (pos < value.length() || items.isEmpty()) {
            items.add(new AttributeItem(value.substring(pos), false));
        }
        TagAttribute attribute = getAttributeInfo(name);
        if (attribute != null) {
            // Only the value is replaced; the position in the list stays.
            attribute.setValue(new AttributeValue(items));
        } else {
            attributes.add(new TagAttribute(name, null, items));
        }
        // Set even when the new value equals the old one.
        transformed = true;
    }

    /**
     * Removes the attribute and its worked-out value.
     */
    public void removeAttribute(String name) {
        TagAttribute attribute = getAttributeInfo(name);
        if (attribute != null) {
            attributes.remove(attribute);
            transformed = true;
        }
        // Runs even when no attribute matched. The map lookup is case-sensitive, unlike
        // getAttributeInfo.
        remove(name);
    }

    /**
     * Whether the attribute's written value equals value, ignoring case.
     */
    public boolean attributeEquals(String name, String value) {
        TagAttribute attribute = getAttributeInfo(name);
        // value must not be null; an attribute whose written text is null gives false.
        return attribute != null && value.equalsIgnoreCase(attribute.getString());
    }

    public String getInnerHtml() {
        return innerHtml;
    }

    /**
     * Fixed content that replaces the tag's body.
     */
    public void setInnerHtml(String innerHtml) {
        this.innerHtml = innerHtml;
        transformed = true;
    }

    public boolean isHasEndSymbol() {
        return hasEndSymbol;
    }

    public void setHasEndSymbol(boolean hasEndSymbol) {
        this.hasEndSymbol = hasEndSymbol;
    }

    /**
     * Whether the tag was changed after parsing, so it must be written by a processor.
     */
    public boolean isTransformed() {
        return transformed;
    }

    public void setTransformed(boolean transformed) {
        this.transformed = transformed;
    }

    public boolean hasCondition() {
        for (TagAttribute attribute : attributes) {
            if (attribute.getCondition() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks a tag whose previous element (blank text aside) is a tag with its own processor.
     */
    public void setTagBefore(boolean tagBefore) {
        this.tagBefore = tagBefore;
    }

    public void setContext(TemplateContext context) {
        this.context = context;
    }
}
