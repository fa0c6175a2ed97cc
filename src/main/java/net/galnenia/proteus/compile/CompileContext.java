package net.galnenia.proteus.compile;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.proteus.Template;
import net.galnenia.proteus.TemplateElement;

/**
 * The Java source of a template class while it is written: the lines before the class (imports),
 * the code at the start of every method (locals set up from "context", the TemplateContext
 * parameter), class members, and the body of the method being written. Elements and texts the
 * code refers to are handed to the class when it is made.
 */
public class CompileContext {
    private final BaseTemplateCompiler compiler;
    private final Template template;
    private final StringBuilder global = new StringBuilder();
    private final StringBuilder start = new StringBuilder();
    private final StringBuilder declarations = new StringBuilder();
    private final StringBuilder methods = new StringBuilder();
    /**
     * Not final: addMethod swaps it while compiling a segment method.
     */
    private StringBuilder body = new StringBuilder();
    private final List<TemplateElement> elements = new ArrayList<TemplateElement>();
    private final List<String> texts = new ArrayList<String>();
    private final List<String> methodNames = new ArrayList<String>();
    private int count;

    CompileContext(BaseTemplateCompiler compiler, Template template) {
        this.compiler = compiler;
        this.template = template;
    }

    public Template getTemplate() {
        return template;
    }

    /**
     * Source before the class: package imports.
     */
    public StringBuilder getGlobal() {
        return global;
    }

    /**
     * Code at the start of every method of the template.
     */
    public StringBuilder getStart() {
        return start;
    }

    /**
     * Members of the template class.
     */
    public StringBuilder getDeclarations() {
        return declarations;
    }

    /**
     * The body of the method being written.
     */
    public StringBuilder getBody() {
        return body;
    }

    /**
     * An expression for the element, cast to type, in the compiled code.
     */
    public String getElement(TemplateElement element, Class<?> type) {
        // Every call takes a new slot, even for an element already added.
        elements.add(element);
        // A nested class's binary name has '$', but source needs '.': "a.B$C" becomes "a.B.C".
        return "((" + type.getName().replace('$', '.') + ")elements$[" + (elements.size() - 1) + "])";
    }

    /**
     * An expression for a text constant in the compiled code.
     */
    public String getText(String text) {
        texts.add(text);
        return "texts$[" + (texts.size() - 1) + "]";
    }

    /**
     * A new local variable name.
     */
    public String newName(String prefix) {
        // One counter for the whole class, so names are unique across all methods: "tag$0",
        // "tag$1".
        return prefix + "$" + (count++);
    }

    public void compile(TemplateElement element) throws Exception {
        compiler.compileElement(element, this);
    }

    /**
     * Compiles the element into a public method of its own, taking the TemplateContext; a name
     * already added is kept.
     */
    public void addMethod(String methodName, TemplateElement element) throws Exception {
        if (methodNames.contains(methodName)) {
            // Only the first element compiled under a name is kept.
            return;
        }
        methodNames.add(methodName);
        StringBuilder outer = body;
        // Nested compile calls write into the new method's body. The finally block restores the
        // outer body even when compiling fails.
        body = new StringBuilder();
        try {
            compile(element);
            methods.append("public void ").append(methodName)
                    .append("(net.galnenia.proteus.TemplateContext context) throws Exception {\n")
                    .append(start).append(body).append("}\n");
        } finally {
            body = outer;
        }
    }

    StringBuilder getMethods() {
        return methods;
    }

    TemplateElement[] getElements() {
        return elements.toArray(new TemplateElement[elements.size()]);
    }

    String[] getTexts() {
        return texts.toArray(new String[texts.size()]);
    }
}
