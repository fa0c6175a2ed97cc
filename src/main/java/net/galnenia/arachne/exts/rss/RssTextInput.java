/*
 * Holds the four RSS textInput fields and converts them to and from a textInput DOM element.
 * toElement and parse handle the same four children: name, title, link and a CDATA description.
 */
package net.galnenia.arachne.exts.rss;

import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RssTextInput {
	private String description="";
	private String name="";
	private String link="";
	private String title="";
	
	public RssTextInput() {
	}
	/**
	 * Although the parameter is named image, it receives the textInput element and is passed
	 * straight to parse.
	 */
	public RssTextInput(Element image) {
		parse(image);
	}
	
	public String getDescription() {
		return description;
	}
	public RssTextInput setDescription(String description) {
		this.description = description;
		return this;
	}
	public String getName() {
		return name;
	}
	public RssTextInput setName(String name) {
		this.name = name;
		return this;
	}
	public String getLink() {
		return link;
	}
	public RssTextInput setLink(String link) {
		this.link = link;
		return this;
	}
	public String getTitle() {
		return title;
	}
	public RssTextInput setTitle(String title) {
		this.title = title;
		return this;
	}
	/**
	 * Children are written in the order name, title, link, description. The description goes in as
	 * CDATA so markup in it stays literal.
	 */
	public Element toElement(Document doc){
		Element image = doc.createElement("textInput");
		
		XmlUtils.appendChildElement(image, "name", name);
		XmlUtils.appendChildElement(image, "title", title);
		XmlUtils.appendChildElement(image, "link", link);
		XmlUtils.appendCDATAChildElement(image, "description", description);

		return image;
	}
	/**
	 * Overwrites all four fields from the named children of the given element.
	 */
	public void parse(Element image){
		name=XmlUtils.getElementValue(image, "name");
		title=XmlUtils.getElementValue(image, "title");
		link=XmlUtils.getElementValue(image, "link");
		description=XmlUtils.getElementValue(image, "description");
	}
}
