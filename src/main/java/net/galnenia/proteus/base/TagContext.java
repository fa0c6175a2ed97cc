package net.galnenia.proteus.base;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.proteus.TemplateContext;

/**
 * The tag set-up of one template context: processor factories and lazy transformers used while
 * parsing, decorators and value transformers used while tags run, and the tag running now.
 */
public class TagContext {
    private static final String KEY = TagContext.class.getName();

    private final TemplateContext templateContext;
    private final List<TagProcessorFactory> factorys = new ArrayList<TagProcessorFactory>();
    private final List<LazyTagTransformer> lazyTransformers = new ArrayList<LazyTagTransformer>();
    private final List<TagDecorator> decorators = new ArrayList<TagDecorator>();
    private final List<TagValueTransformer> valueTransformers = new ArrayList<TagValueTransformer>();
    private TagProcessor currentTag;
    private String attribute;

    private TagContext(TemplateContext templateContext) {
        this.templateContext = templateContext;
    }

    /**
     * The tag context kept in the template context, made on first use.
     */
    public static TagContext getTagContext(TemplateContext context) {
        TagContext tagContext = context.getExtra(KEY);
        if (tagContext == null) {
            tagContext = new TagContext(context);
            context.setExtra(KEY, tagContext);
        }
        return tagContext;
    }

    public TemplateContext getTemplateContext() {
        return templateContext;
    }

    public void addFactory(TagProcessorFactory factory) {
        if (factory != null) {
            factorys.add(factory);
        }
    }

    public List<TagProcessorFactory> getFactorys() {
        return factorys;
    }

    public void addLazyTransformer(LazyTagTransformer transformer) {
        lazyTransformers.add(transformer);
    }

    public void addTagDecorator(TagDecorator decorator) {
        decorators.add(decorator);
    }

    List<TagDecorator> getDecorators() {
        return decorators;
    }

    public void addValueTransformer(TagValueTransformer transformer) {
        valueTransformers.add(transformer);
    }

    List<TagValueTransformer> getValueTransformers() {
        return valueTransformers;
    }

    public TagProcessor getCurrentTag() {
        return currentTag;
    }

    void setCurrentTag(TagProcessor currentTag) {
        this.currentTag = currentTag;
    }

    /**
     * The script text of the event attribute (on...) being worked out, up to the expression being
     * evaluated; null outside such an attribute.
     */
    public String getAttribute() {
        return attribute;
    }

    void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    /**
     * Finishes a tag once it is complete (self-closed, closed, or left open): a lazy factory may
     * turn it down, lazy transformers may rewrite its body, and a literal "segment" attribute makes
     * its body a named segment.
     */
    public void transform(TagElement tagElement) {
        LazyTagProcessorFactory lazyFactory = tagElement.getLazyFactory();
        if (lazyFactory != null && tagElement.getProcessorFactory() != null && !lazyFactory.accept(tagElement)) {
            tagElement.fallBack();
            return;
        }
        for (LazyTagTransformer transformer : lazyTransformers) {
            transformer.transform(tagElement);
        }
        TagInfo tagInfo = tagElement.getTagInfo();
        TagAttribute segment = tagInfo.getAttributeInfo("segment");
        if (segment != null && tagElement.getInnerElement() != null && !(tagElement.getInnerElement() instanceof SegmentElement)) {
            String name = segment.getString();
            if (name != null && name.indexOf("${") < 0) {
                tagInfo.removeAttribute("segment");
                SegmentElement element = new SegmentElement(name, tagElement.getInnerElement());
                element.setLine(tagElement.getLine());
                tagElement.setInnerElement(element);
            }
        }
    }
}
