package net.galnenia.proteus;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the processors made from templates by name. A template is loaded and made on first use
 * and made again when its loader reports a change. Parsing uses the context of the run in
 * progress on the thread, so templates included while a page runs see the same tag set-up.
 */
public class TemplateContainer {
    private static final ThreadLocal<TemplateContext> CURRENT = new ThreadLocal<TemplateContext>();

    private final TemplateLoader loader;
    private final TemplateMaker maker;
    private final Map<String, Item> items = new HashMap<String, Item>();

    private static class Item {
        private final TemplateProcessor processor;
        private final long lastModified;

        Item(TemplateProcessor processor, long lastModified) {
            this.processor = processor;
            this.lastModified = lastModified;
        }
    }

    public TemplateContainer(TemplateLoader loader, TemplateMaker maker) {
        this.loader = loader;
        this.maker = maker;
    }

    /**
     * The processor of the named template, or null when there is no such template.
     */
    public synchronized TemplateProcessor get(String name) throws Exception {
        Item item = items.get(name);
        if (item != null && !loader.check(name, item.lastModified)) {
            return item.processor;
        }
        Template template = loader.loadTemplate(name, CURRENT.get());
        if (template == null) {
            items.remove(name);
            return null;
        }
        item = new Item(maker.make(template, name, this), template.getLastModified());
        items.put(name, item);
        return item.processor;
    }

    /**
     * Runs the named template, or only its segment when segment is not null, and flushes the
     * context's writer. Returns false when the template does not exist.
     */
    public boolean process(String name, TemplateContext context, String segment) throws Exception {
        TemplateContext previous = CURRENT.get();
        CURRENT.set(context);
        try {
            context.setContainer(this);
            initContext(context);
            context.setName(name);
            TemplateProcessor processor = get(name);
            if (processor == null) {
                return false;
            }
            context.setProcessor(processor);
            if (segment == null) {
                processor.process(context);
            } else {
                processor.process(context, segment);
            }
            context.flush();
            return true;
        } finally {
            CURRENT.set(previous);
        }
    }

    /**
     * Prepares a context before its template is parsed and run.
     */
    protected void initContext(TemplateContext context) throws Exception {
    }
}
