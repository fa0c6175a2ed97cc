package net.galnenia.proteus.base;

import java.io.IOException;
import java.io.PrintWriter;

import net.galnenia.proteus.TemplateContext;
import net.galnenia.proteus.TemplateWriter;

/**
 * Processor for a script tag. With "bind" (an expression) whose value the value transformers
 * turn into a JavaScript, the tag body is that script for the variable named by "name" (or the
 * expression). Otherwise the body runs while its text is recorded, so getScript tells what was
 * written so far, e.g. whether a value lands inside a string literal.
 */
public class ScriptTagProcessor extends TagProcessor {
    private StringBuilder script;
    private TemplateWriter writer;

    @Override
    public boolean doStart() throws Exception {
        String expression = getExpression("bind");
        if (expression != null) {
            Object value = getBoundValue("bind");
            Object result = value == null ? null : transformValue(value, expression);
            removeAttribute("bind");
            if (result instanceof JavaScript) {
                String name = getString("name");
                removeAttribute("name");
                defaultDoStart();
                getContext().write(((JavaScript) result).getScript(name == null ? expression : name));
                return false;
            }
        }
        defaultDoStart();
        if (getTagInfo().getInnerHtml() != null) {
            return false;
        }
        TemplateContext context = getContext();
        writer = context.getWriter();
        script = new StringBuilder();
        context.setWriter(new RecordWriter(writer, script));
        return true;
    }

    @Override
    public void release() {
        if (writer != null) {
            getContext().setWriter(writer);
            writer = null;
        }
        super.release();
    }

    /**
     * The script written so far in the body.
     */
    public String getScript() {
        return script == null ? null : script.toString();
    }

    private static class RecordWriter implements TemplateWriter {
        private final TemplateWriter writer;
        private final StringBuilder script;

        RecordWriter(TemplateWriter writer, StringBuilder script) {
            this.writer = writer;
            this.script = script;
        }

        @Override
        public TemplateWriter write(String s) throws IOException {
            if (s != null) {
                script.append(s);
            }
            writer.write(s);
            return this;
        }

        @Override
        public TemplateWriter write(Object s) throws IOException {
            if (s != null) {
                script.append(s);
            }
            writer.write(s);
            return this;
        }

        @Override
        public TemplateWriter write(StringBuilder buffer) throws IOException {
            if (buffer != null) {
                script.append(buffer);
            }
            writer.write(buffer);
            return this;
        }

        @Override
        public TemplateWriter writeln(String s) throws IOException {
            script.append(s).append('\n');
            writer.writeln(s);
            return this;
        }

        @Override
        public TemplateWriter write(char[] cbuf, int off, int len) throws IOException {
            script.append(cbuf, off, len);
            writer.write(cbuf, off, len);
            return this;
        }

        @Override
        public void flush() throws IOException {
            writer.flush();
        }

        @Override
        public PrintWriter toWriter() throws IOException {
            return writer.toWriter();
        }
    }
}
