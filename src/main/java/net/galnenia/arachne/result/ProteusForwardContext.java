/*
 * Adapts a proteus TemplateContext to the ForwardContext API, so that writing, variables,
 * expression evaluation and includes all go to the wrapped template context.
 */
package net.galnenia.arachne.result;

import java.io.IOException;
import java.io.PrintWriter;

import net.galnenia.arachne.ForwardContext;
import net.galnenia.proteus.TemplateContext;

public class ProteusForwardContext extends ForwardContext {
	private final TemplateContext templateContext;

	public ProteusForwardContext(ProteusForwardProcessor processor, String name, TemplateContext templateContext) {
		super(processor, name);
		this.templateContext = templateContext;
	}

	@Override
	public void write(String content) throws IOException {
		templateContext.getWriter().write(content);
	}

	@Override
	public void setVariable(String name, Object value) throws Exception {
		templateContext.setVariable(name, value);
	}

	@Override
	public Object eval(String expr) throws Exception {
		return templateContext.getValue(expr);
	}

	/**
	 * Evaluates name against the given object rather than against the template's own variables.
	 */
	@Override
	public Object eval(String name, Object obj) throws Exception {
		return templateContext.getValue(name, obj);
	}

	@Override
	public void include(String page) throws Exception {
		templateContext.include(page);
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		// Uses toWriter(), whereas write() goes through getWriter() on the template context.
		return templateContext.toWriter();
	}

	public TemplateContext getTemplateContext() {
		return templateContext;
	}

}
