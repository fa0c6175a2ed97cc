package net.galnenia.proteus.base;

import net.galnenia.proteus.TemplateContext;
import net.galnenia.proteus.TemplateElement;

/**
 * A tag run by a tag processor, with its body (the elements up to its end tag) and end tag text.
 * A tag chosen by a lazy factory keeps its original text, so it can fall back to plain text when
 * the factory turns it down once the body is known.
 */
public class TagElement implements TemplateElement {
    private final TagInfo tagInfo;
    /**
     * Not final because fallBack clears it after construction.
     */
    private Class<? extends TagProcessor> processorClass;
    private final String tagName;
    private final LazyTagProcessorFactory lazyFactory;
    private final TemplateElement original;
    /**
     * Null when the tag has no body; both compile paths then skip it.
     */
    private TemplateElement innerElement;
    private String endString;
    private int line;

    /**
     * For a tag with a fixed processor: no lazy factory and no original text.
     */
    public TagElement(TagInfo tagInfo, Class<? extends TagProcessor> processorClass, String tagName) {
        this(tagInfo, processorClass, tagName, null, null);
    }

    public TagElement(TagInfo tagInfo, Class<? extends TagProcessor> processorClass, String tagName,
            LazyTagProcessorFactory lazyFactory, TemplateElement original) {
        this.tagInfo = tagInfo;
        this.processorClass = processorClass;
        this.tagName = tagName;
        this.lazyFactory = lazyFactory;
        this.original = original;
    }

    public TagInfo getTagInfo() {
        return tagInfo;
    }

    /**
     * The tag name, as changed by transformers.
     */
    public String getTagName() {
        return tagInfo.getTagName();
    }

    /**
     * The tag name as written in the template, which its end tag must match.
     */
    public String getRealName() {
        return tagName;
    }

    /**
     * The processor class that runs this tag; null when the tag fell back to plain text.
     */
    public Class<? extends TagProcessor> getProcessorFactory() {
        return processorClass;
    }

    public LazyTagProcessorFactory getLazyFactory() {
        return lazyFactory;
    }

    /**
     * Turns the tag back into plain text: its original text, its body, then its end tag text.
     */
    void fallBack() {
        // Only the processor class is cleared; the original text, body and end string stay for the
        // compiler, which checks getProcessorFactory for null.
        processorClass = null;
    }

    public TemplateElement getOriginal() {
        return original;
    }

    public TemplateElement getInnerElement() {
        return innerElement;
    }

    public void setInnerElement(TemplateElement innerElement) {
        this.innerElement = innerElement;
    }

    /**
     * The end tag as written, or null when the tag was never closed.
     */
    public String getEndString() {
        return endString;
    }

    public void setEndString(String endString) {
        this.endString = endString;
    }

    /**
     * Makes the processor for one run of this tag, with the attribute values worked out, and
     * makes it the current tag.
     */
    public TagProcessor createProcessor(TemplateContext context) throws Exception {
        // A new processor for each run, made through the no-argument constructor, which the class
        // must declare and expose.
        TagProcessor processor = processorClass.getDeclaredConstructor().newInstance();
        // The copy gives this run its own empty values map, so values worked out here never land
        // in the parsed TagInfo shared by all runs.
        processor.init(this, new TagInfo(tagInfo), context);
        return processor;
    }

    @Override
    public int getLine() {
        return line;
    }

    @Override
    public void setLine(int line) {
        this.line = line;
    }
}
