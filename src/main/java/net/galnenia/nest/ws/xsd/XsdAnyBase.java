/*
 * Contract for wildcard components that hold a namespace constraint and a ProcessContents setting;
 * the constants are the XML Schema special namespace tokens.
 */
package net.galnenia.nest.ws.xsd;

public interface XsdAnyBase {
	public static final String ANY = "##any";
	public static final String OTHER = "##other";
	public static final String LOCAL = "##local";
	public static final String TARGET_NAMESPACE = "##targetNamespace";

	public String getNamespace();

	public void setNamespace(String namespace);

	public ProcessContents getProcessContents();

	public void setProcessContents(ProcessContents processContents);

}
