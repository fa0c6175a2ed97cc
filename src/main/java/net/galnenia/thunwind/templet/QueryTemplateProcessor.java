package net.galnenia.thunwind.templet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.galnenia.thunwind.PersistenceException;

import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.impl.MapVariableResolverFactory;
import org.mvel2.templates.CompiledTemplate;
import org.mvel2.templates.TemplateCompiler;
import org.mvel2.templates.TemplateRuntime;

/**
 * Expands OQL and SQL texts written as MVEL templates ("@if{name != null} and a=:name@end{}",
 * "@{expr}") with the query arguments as variables; a name that is no argument is null, unless it
 * starts with an upper-case letter (a class name). Texts without a template tag are returned
 * unchanged, so plain queries (and SQL using "@" itself) are not touched.
 */
public final class QueryTemplateProcessor {

    private static final Pattern TAGPATTERN = Pattern.compile("@[a-zA-Z]*\\{");

    private static final int MAX_CACHED = 4096;

    private static final Map<String, CompiledTemplate> templates = new ConcurrentHashMap<>();

    private QueryTemplateProcessor() {
    }

    /**
     * Loads the template engine; throws when MVEL is missing, which makes the callers skip
     * templates.
     */
    public static void init() {
        // Compiling and running a one-tag template makes a missing MVEL class fail here rather
        // than on the first query.
        TemplateRuntime.execute(TemplateCompiler.compileTemplate("@{1}"), new HashMap<String, Object>());
    }

    /**
     * Expands the text; the argument names (positional ones as "1", "2"...) are the variables.
     */
    public static String process(String text, Map args) throws PersistenceException {
        if (text == null || !TAGPATTERN.matcher(text).find()) {
            return text;
        }
        CompiledTemplate template = templates.get(text);
        try {
            if (template == null) {
                template = TemplateCompiler.compileTemplate(text);
                // A full cache is emptied as a whole, so the texts that follow are compiled again.
                // Two threads may compile the same text at once, and the later put is the one
                // kept.
                if (templates.size() >= MAX_CACHED) {
                    templates.clear();
                }
                templates.put(text, template);
            }
            Map<String, Object> variables = new HashMap<>();
            if (args != null) {
                for (Object entry : args.entrySet()) {
                    Map.Entry e = (Map.Entry) entry;
                    // Keys become strings, so positional arguments keyed by numbers are found as
                    // "1", "2" and so on.
                    variables.put(String.valueOf(e.getKey()), e.getValue());
                }
            }
            Object result = TemplateRuntime.execute(template, null, new MapVariableResolverFactory(variables) {
                @Override
                public boolean isResolveable(String name) {
                    // A lower-case name that no argument has still counts as resolvable, so "name
                    // != null" sees null instead of failing.
                    return super.isResolveable(name) || isArgumentName(name);
                }

                @Override
                public VariableResolver getVariableResolver(String name) {
                    // A missing argument is added as null before it is resolved. Upper-case names
                    // and dotted names are left for MVEL to resolve as classes or properties.
                    if (!variables.containsKey(name) && isArgumentName(name)) {
                        variables.put(name, null);
                    }
                    return super.getVariableResolver(name);
                }
            });
            // A template that yields null gives an empty query text, not null.
            return result == null ? "" : result.toString();
        } catch (RuntimeException ex) {
            throw new PersistenceException("process query template failed:" + text, ex);
        }
    }

    private static boolean isArgumentName(String name) {
        // A name is an argument name only if it is non-empty, does not start with an upper-case
        // letter and has no dot.
        return !name.isEmpty() && !Character.isUpperCase(name.charAt(0)) && name.indexOf('.') < 0;
    }
}
