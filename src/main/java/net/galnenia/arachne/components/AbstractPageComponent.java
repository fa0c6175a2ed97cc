/*
 * Base for page components: stores the model and the expression, and resolves the component's
 * script by passing the expression to HtmlPage.getComponentScript.
 */
package net.galnenia.arachne.components;

import net.galnenia.arachne.HtmlPage;

public abstract class AbstractPageComponent<M> implements PageComponent<M> {

	protected String  expression;
	protected M model;

	public void setModel(M model) {
		this.model = model;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getExpression() {
		return expression;
	}

	public M getModel() {
		return model;
	}
	
	protected String getComponentScript() {
		return HtmlPage.getComponentScript(expression);
	}
	
}
