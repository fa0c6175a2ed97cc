/*
 * Turns a parsed template into the source of a Java class implementing TemplateProcessor, compiles
 * it and returns an instance. make creates a CompileContext, lets init add imports and locals,
 * then walks the element tree through compileElement, which appends code to the context's buffers.
 * The buffers are then joined in a fixed order: package, imports, class header, the two arrays,
 * member declarations, the main process method, the named process method and the segment methods.
 * Generated code reaches elements and texts only by index into elements$ and texts$. So the arrays
 * passed to the constructor must be the ones whose indexes were handed out while compiling.
 */
package net.galnenia.proteus.compile;

import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.compile.Compile;
import net.galnenia.proteus.ElementList;
import net.galnenia.proteus.StringElement;
import net.galnenia.proteus.Template;
import net.galnenia.proteus.TemplateContainer;
import net.galnenia.proteus.TemplateElement;
import net.galnenia.proteus.TemplateException;
import net.galnenia.proteus.TemplateMaker;
import net.galnenia.proteus.TemplateProcessor;
import net.galnenia.proteus.base.ElElement;
import net.galnenia.proteus.base.ScriptElement;
import net.galnenia.proteus.base.SegmentElement;
import net.galnenia.proteus.base.TagElement;

/**
 * Makes a template into a Java class and compiles it with the JDK compiler. Text and expressions
 * become calls on the template's own element objects, scripts are copied in as Java, tags become
 * tag processor runs, and segments become methods of their own. Compilers added for an element
 * class (or a superclass) take over that element.
 */
public class BaseTemplateCompiler implements TemplateMaker {
    /**
     * Keys are exact classes. compileElement walks superclasses, so an entry for a base class also
     * covers subclasses that have none of their own.
     */
    private final Map<Class<?>, ElementCompiler<?>> compilers = new HashMap<Class<?>, ElementCompiler<?>>();

    public <E extends TemplateElement> void addElementCompiler(Class<E> type, ElementCompiler<? super E> compiler) {
        // A second compiler added for the same class replaces the first.
        compilers.put(type, compiler);
    }

    /**
     * Sets up the source before elements are compiled; subclasses add imports and locals.
     */
    protected void init(CompileContext context) throws Exception {
        context.getGlobal().append("import java.util.*;\n");
        context.getGlobal().append("import net.galnenia.proteus.*;\n");
    }

    @Override
    public TemplateProcessor make(Template template, String name, TemplateContainer container) throws Exception {
        CompileContext context = new CompileContext(this, template);
        // Must run before compile, because addMethod copies the start code into every segment
        // method as it is written.
        init(context);
        context.compile(template.getElements());
        String className = Compile.getClassName("proteus.template.T");
        // Keeps only the part after the last dot, e.g. a class name "proteus.template.T7" gives
        // "T7" for the class header and constructor.
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        StringBuilder source = new StringBuilder("package proteus.template;\n");
        source.append(context.getGlobal());
        source.append("public class ").append(simpleName).append(" implements net.galnenia.proteus.TemplateProcessor {\n");
        source.append("private final net.galnenia.proteus.TemplateElement[] elements$;\n");
        source.append("private final String[] texts$;\n");
        source.append("public ").append(simpleName).append("(net.galnenia.proteus.TemplateElement[] elements$, String[] texts$) {\n");
        source.append("this.elements$ = elements$;\nthis.texts$ = texts$;\n}\n");
        source.append(context.getDeclarations()).append('\n');
        source.append("public void process(net.galnenia.proteus.TemplateContext context) throws Exception {\n");
        // The start code comes before the body, so locals that init sets up from context are in
        // scope for all generated statements.
        source.append(context.getStart()).append(context.getBody()).append("}\n");
        source.append("public void process(net.galnenia.proteus.TemplateContext context, String name) throws Exception {\n");
        // The named entry point hands itself to the context, which picks the method; segment
        // methods are public for that reason.
        source.append("context.callAnonymousMethod(this, name);\n}\n");
        source.append(context.getMethods());
        source.append("}\n");
        Class<?> c;
        try {
            c = Compile.compile(source.toString(), className, false);
        } catch (Exception ex) {
            // The template name and the compiler message are put into the text, and the cause is
            // kept.
            throw new TemplateException("failed to compile template " + name + ": " + ex.getMessage(), ex);
        }
        // The arrays are taken only now, after every index has been handed out, so each
        // elements$[i] and texts$[i] in the source matches.
        return (TemplateProcessor) c.getConstructor(TemplateElement[].class, String[].class)
                .newInstance(context.getElements(), context.getTexts());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void compileElement(TemplateElement element, CompileContext context) throws Exception {
        // The class itself is checked first, then each superclass in turn, so the most specific
        // registered compiler wins over the built-in cases below.
        for (Class<?> c = element.getClass(); c != null; c = c.getSuperclass()) {
            ElementCompiler compiler = compilers.get(c);
            if (compiler != null) {
                compiler.compile(element, context);
                return;
            }
        }
        StringBuilder body = context.getBody();
        if (element instanceof ElementList) {
            for (TemplateElement e : ((ElementList) element).getElements()) {
                compileElement(e, context);
            }
        } else if (element instanceof StringElement) {
            // An empty text writes no code. Text goes through texts$ rather than a Java literal,
            // so it needs no escaping in the source.
            if (((StringElement) element).getBuffer().length() > 0) {
                body.append("context.write(").append(context.getText(element.toString())).append(");\n");
            }
        } else if (element instanceof ElElement) {
            // The element object itself is called at render time, so its expression is evaluated
            // on each run.
            body.append(context.getElement(element, ElElement.class)).append(".write(context);\n");
        } else if (element instanceof ScriptElement) {
            compileScript((ScriptElement) element, context);
        } else if (element instanceof SegmentElement) {
            SegmentElement segment = (SegmentElement) element;
            String methodName = SegmentElement.getElementName(segment.getName());
            context.addMethod(methodName, segment.getElement());
            // addMethod skips a method name it already has, so a later segment with the same
            // method name emits only the call and runs the first one's body.
            body.append(methodName).append("(context);\n");
        } else if (element instanceof TagElement) {
            compileTag((TagElement) element, context);
        } else {
            throw new TemplateException("no compiler for " + element.getClass().getName());
        }
    }

    private void compileScript(ScriptElement element, CompileContext context) {
        String script = element.getScript();
        switch (element.getType()) {
            case ScriptElement.EXPRESSION:
                // The script is trimmed and cast to Object, so the write overload for Object is
                // used whatever the expression's type. The line comment ties compiler errors back
                // to the template line.
                context.getBody().append("/* line ").append(element.getLine()).append(" */ context.write((Object)(")
                        .append(script.trim()).append("));\n");
                break;
            case ScriptElement.DECLARATION:
                context.getDeclarations().append("/* line ").append(element.getLine()).append(" */ ").append(script).append('\n');
                break;
            case ScriptElement.DIRECTIVE:
                String directive = element.getDirective();
                Map<String, String> attributes = element.getAttributes();
                if ("page".equals(directive) && attributes.get("import") != null) {
                    // Each comma-separated name becomes its own import, and blank parts are
                    // skipped. For example, "java.io.*, ,java.text.*" gives two import lines.
                    for (String s : attributes.get("import").split(",")) {
                        if (!s.trim().isEmpty()) {
                            context.getGlobal().append("import ").append(s.trim()).append(";\n");
                        }
                    }
                } else if ("include".equals(directive) && attributes.get("file") != null) {
                    // The file name is escaped into a Java string literal, and the template line
                    // is passed on. Directives other than page import and include file produce no
                    // code.
                    context.getBody().append("context.include(\"").append(StringUtils.escapeString(attributes.get("file"), false))
                            .append("\", ").append(element.getLine()).append(");\n");
                }
                break;
            default:
                // Any other script type is copied verbatim as statements into the current method
                // body.
                context.getBody().append("/* line ").append(element.getLine()).append(" */ ").append(script).append('\n');
        }
    }

    /**
     * A tag runs as: do { if (doStart()) body } while (!doEnd()), then release. A tag that fell
     * back to text is written as it was.
     */
    private void compileTag(TagElement element, CompileContext context) throws Exception {
        StringBuilder body = context.getBody();
        // With no factory, the tag is written as plain template content: its original text, then
        // its body, then its end text when it had one.
        if (element.getProcessorFactory() == null) {
            compileElement(element.getOriginal(), context);
            if (element.getInnerElement() != null) {
                compileElement(element.getInnerElement(), context);
            }
            if (element.getEndString() != null) {
                compileElement(new StringElement(element.getEndString()), context);
            }
            return;
        }
        // Each tag gets a fresh local name, e.g. tag$0 and then tag$1 for a nested tag. The
        // surrounding braces also limit its scope.
        String tag = context.newName("tag");
        body.append("{\nnet.galnenia.proteus.base.TagProcessor ").append(tag).append(" = ")
                .append(context.getElement(element, TagElement.class)).append(".createProcessor(context);\n");
        body.append("try {\ndo {\nif (").append(tag).append(".doStart()) {\n");
        if (element.getInnerElement() != null) {
            // The body is compiled into the same method inside the if, so it runs again on each
            // pass of the do/while.
            compileElement(element.getInnerElement(), context);
        }
        // The finally ensures release runs even if the body throws, so the parent processor
        // becomes the current tag again.
        body.append("}\n} while (!").append(tag).append(".doEnd());\n} finally {\n")
                .append(tag).append(".release();\n}\n}\n");
    }
}
