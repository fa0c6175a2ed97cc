/*
 * Each lowercased name maps to one Binding that bindTag creates on first use and extends
 * afterwards. getProcessor looks up the tag name first, then each attribute name, collects a
 * processor class and runs the matched transformers on the TagInfo, marking it transformed when
 * any transformer reports a change.
 */
package net.galnenia.proteus.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.proteus.BaseTemplateParser;

/**
 * Factory set up by binding names to processor classes and tag transformers. A name matches a
 * tag of that name or a tag that has an attribute of that name, ignoring case. Every transformer
 * that matches runs once per tag; the processor bound to the tag name wins over one bound to an
 * attribute.
 */
public class CustomTagProcessorFactory implements TagProcessorFactory {
    private final Map<String, Binding> bindings = new HashMap<String, Binding>();

    private static class Binding {
        private Class<? extends TagProcessor> processorClass;
        private final List<TagInfoTransformer> transformers = new ArrayList<TagInfoTransformer>();
    }

    /**
     * Binding names are stored lowercased here, while getProcessor lowercases the tag and
     * attribute names it looks up.
     */
    private synchronized Binding getBinding(String name) {
        name = name.toLowerCase();
        Binding binding = bindings.get(name);
        if (binding == null) {
            binding = new Binding();
            bindings.put(name, binding);
        }
        return binding;
    }

    public void bindTag(String name, Class<? extends TagProcessor> processorClass) {
        bindTag(name, processorClass, null);
    }

    public void bindTag(String name, TagInfoTransformer transformer) {
        bindTag(name, null, transformer);
    }

    public void bindTag(String name, Class<? extends TagProcessor> processorClass, TagInfoTransformer transformer) {
        Binding binding = getBinding(name);
        // A null class leaves an earlier one in place, while a later non-null class replaces it;
        // transformers only ever accumulate.
        if (processorClass != null) {
            binding.processorClass = processorClass;
        }
        if (transformer != null) {
            binding.transformers.add(transformer);
        }
    }

    @Override
    public Class<? extends TagProcessor> getProcessor(TagInfo taginfo, BaseTemplateParser.Context context) {
        // Keyed by identity, so one transformer bound under several names runs once per tag.
        Map<TagInfoTransformer, Boolean> applied = new IdentityHashMap<TagInfoTransformer, Boolean>();
        Binding binding = bindings.get(taginfo.getTagName().toLowerCase());
        Class<? extends TagProcessor> processorClass = null;
        if (binding != null) {
            processorClass = binding.processorClass;
            apply(binding, taginfo, context, applied);
        }
        // The names are collected before any attribute binding runs, so the loop goes over the
        // attributes as they stood then.
        List<String> names = new ArrayList<String>();
        for (TagAttribute attribute : taginfo.getAttributes()) {
            names.add(attribute.getName().toLowerCase());
        }
        for (String name : names) {
            binding = bindings.get(name);
            // Rechecked because a transformer run earlier may leave getAttributeInfo unable to
            // find this attribute.
            if (binding != null && taginfo.getAttributeInfo(name) != null) {
                // A binding with only transformers has a null class, so a later attribute can
                // still supply the processor.
                if (processorClass == null) {
                    processorClass = binding.processorClass;
                }
                apply(binding, taginfo, context, applied);
            }
        }
        return processorClass;
    }

    private static void apply(Binding binding, TagInfo taginfo, BaseTemplateParser.Context context,
            Map<TagInfoTransformer, Boolean> applied) {
        for (TagInfoTransformer transformer : binding.transformers) {
            // put returns null only the first time, and the && skips transform on a repeat; the
            // TagInfo is marked only when transform returns true.
            if (applied.put(transformer, Boolean.TRUE) == null && transformer.transform(taginfo, context.getTemplateContext())) {
                taginfo.setTransformed(true);
            }
        }
    }
}
