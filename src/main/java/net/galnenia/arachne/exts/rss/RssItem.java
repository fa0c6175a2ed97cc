/*
 * Models one RSS 2.0 item and converts it to and from a DOM element: toElement writes the fields
 * as child elements of an item element, and parse reads them back from one. The fluent setters
 * return this so calls can be chained, except setSourceUrl, which returns void. Dates are kept as
 * Date objects and turned into text only when written.
 */
package net.galnenia.arachne.exts.rss;

import java.util.Date;

import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 参考Rss2.0
 */
public class RssItem{

	/**
	 * Title, link and description start as empty strings rather than null; the other fields start
	 * as null.
	 */
	private String title="";
	private String link = "";
	private String description="";
	private String category;
	private String author;
	private Date pubDate;
	private String guid;
	/**
	 * Kept as a Boolean so that null can mean "write no isPermaLink attribute", which is different
	 * from false.
	 */
	private Boolean guidPermaLink;
	private String comments;
	//以文章为单位，一般不需设置
	private String source;
	/**
	 * Written as the url attribute of the source element, and only when source is non-null.
	 */
	private String sourceUrl="";
	private RssEnclosure enclosure;

	public RssItem() {
	}
	/**
	 * Builds the item by running parse on the given element, so every rule of parse applies here
	 * too.
	 */
	public RssItem(Element item) {
		parse(item);
	}
	
	public String getTitle() {
		return title;
	}
	public RssItem setTitle(String title) {
		this.title = title;
		return this;
	}
	public String getLink() {
		return link;
	}
	public RssItem setLink(String link) {
		this.link = link;
		return this;
	}
	public String getCategory() {
		return category;
	}
	public RssItem setCategory(String category) {
		this.category = category;
		return this;
	}
	public String getAuthor() {
		return author;
	}
	public RssItem setAuthor(String author) {
		this.author = author;
		return this;
	}
	public String getDescription() {
		return description;
	}
	public RssItem setDescription(String description) {
		this.description = description;
		return this;
	}
	public Date getPubDate() {
		return pubDate;
	}
	public RssItem setPubDate(Date pubDate) {
		this.pubDate = pubDate;
		return this;
	}
	/**
	 * Formats with the pattern yyyy-MM-dd'T'HH:mm:ssz, for example 2000-01-02T03:04:05 followed by
	 * the zone; both toElement and getPubDateString use it.
	 */
	public static String dateToString(Date d){
		return DateUtils.toString(d,"yyyy-MM-dd'T'HH:mm:ssz");
	}
	public String getPubDateString(){
		return dateToString(pubDate);
	}
	/**
	 * Parses the text with DateUtils.toDate; parse sends the raw pubDate value through this
	 * overload.
	 */
	public RssItem setPubDate(String pubDate) {
		this.pubDate = DateUtils.toDate(pubDate);
		return this;
	}
	public String getGuid() {
		return guid;
	}
	public RssItem setGuid(String guid) {
		this.guid = guid;
		return this;
	}
	public Boolean isGuidPermaLink() {
		return guidPermaLink;
	}
	public RssItem setGuidPermaLink(boolean guidPermaLink) {
		this.guidPermaLink = guidPermaLink;
		return this;
	}
	public String getComments() {
		return comments;
	}
	public RssItem setComments(String comments) {
		this.comments = comments;
		return this;
	}
	public String getSource() {
		return source;
	}
	public RssItem setSource(String source) {
		this.source = source;
		return this;
	}
	public String getSourceUrl() {
		return sourceUrl;
	}
	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}
	public RssEnclosure getEnclosure() {
		return enclosure;
	}
	public RssItem setEnclosure(RssEnclosure enclosure) {
		this.enclosure = enclosure;
		return this;
	}
	public Element toElement(Document doc){
		Element item = doc.createElement("item");

		XmlUtils.appendChildElement(item, "title", title);
		XmlUtils.appendChildElement(item, "link", link);
		XmlUtils.appendCDATAChildElement(item, "description", description);
		XmlUtils.appendChildElement(item, "category", category);
		XmlUtils.appendChildElement(item, "author", author);
		XmlUtils.appendChildElement(item, "pubDate", getPubDateString());
		// The element is kept so the isPermaLink attribute can be added, and only when both the
		// element and guidPermaLink are non-null.
		Element guidEle= XmlUtils.appendChildElement(item, "guid", guid);
		if(guidEle!=null && guidPermaLink!=null)
			guidEle.setAttribute("isPermaLink", guidPermaLink.toString());
		XmlUtils.appendChildElement(item, "comments", comments);
		if(source!=null){
			Element sourceEle= XmlUtils.appendChildElement(item, "source", source);
			sourceEle.setAttribute("url", sourceUrl);
		}
		if(enclosure!=null){
			item.appendChild(enclosure.toElement(doc));
		}
		return item;
	}

	/**
	 * Title, link, description, category, author, comments and pubDate are overwritten on every
	 * call. Guid, source and enclosure change only when their child element is present, so reusing
	 * an instance keeps the earlier values when those elements are missing.
	 */
	public void parse(Element item){
		title=XmlUtils.getElementValue(item,"title");
		link=XmlUtils.getElementValue(item,"link");
		description=XmlUtils.getElementValue(item,"description");
		category=XmlUtils.getElementValue(item,"category");
		author=XmlUtils.getElementValue(item,"author");
		setPubDate(XmlUtils.getElementValue(item,"pubDate"));
		
		Element guidEle= XmlUtils.getChildElement(item, "guid");
		if(guidEle!=null){
			guid=XmlUtils.getElementValue(guidEle);
			// True only for the exact text "true"; a missing attribute or any other value gives
			// false. A parsed guid therefore always writes an explicit isPermaLink back out.
			guidPermaLink="true".equals(guidEle.getAttribute("isPermaLink"));
		}
		
		comments=XmlUtils.getElementValue(item,"comments");
		Element sourceEle= XmlUtils.getChildElement(item, "source");
		// With no source element, both source and sourceUrl keep their previous values.
		if(sourceEle!=null){
			source=XmlUtils.getElementValue(sourceEle);
			sourceUrl=sourceEle.getAttribute("url");
		}
		
		Element enclosureEle= XmlUtils.getChildElement(item, "enclosure");
		if(enclosureEle!=null){
			// Hands over the enclosure child element, whose attributes RssEnclosure reads.
			enclosure=new RssEnclosure(enclosureEle);
		}
	}
}
