/*
 * Holds a channel image and converts it to and from an image element. url, link and title are
 * written every time, description is written as CDATA, and width and height are written only when
 * set.
 */
package net.galnenia.arachne.exts.rss;

import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RssImage {

    /**
     * These empty-string defaults give the always-written url, title and link a value on
     * hand-built images; parse overwrites them with XmlUtils results.
     */
    private String url = "";
    private String title = "";
    private String link = "";
    private String description;
    private Integer width;
    private Integer height;

    public RssImage() {
    }

    public RssImage(Element element) {
        parse(element);
    }

    public String getUrl() {
        return url;
    }

    public RssImage setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public RssImage setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getLink() {
        return link;
    }

    public RssImage setLink(String link) {
        this.link = link;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public RssImage setDescription(String description) {
        this.description = description;
        return this;
    }

    public Integer getWidth() {
        return width;
    }

    public RssImage setWidth(Integer width) {
        this.width = width;
        return this;
    }

    public Integer getHeight() {
        return height;
    }

    public RssImage setHeight(Integer height) {
        this.height = height;
        return this;
    }

    /**
     * Children follow the order url, link, title, description, width, height, which differs from
     * the field order.
     */
    public Element toElement(Document document) {
        Element element = document.createElement("image");
        XmlUtils.appendChildElement(element, "url", url);
        XmlUtils.appendChildElement(element, "link", link);
        XmlUtils.appendChildElement(element, "title", title);
        XmlUtils.appendCDATAChildElement(element, "description", description);
        if (width != null) {
            XmlUtils.appendChildElement(element, "width", width.toString());
        }
        if (height != null) {
            XmlUtils.appendChildElement(element, "height", height.toString());
        }
        return element;
    }

    /**
     * Text fields are replaced on every call. width and height keep their previous values when
     * absent and throw NumberFormatException on non-integer text; for example, a width element
     * holding 88 gives 88.
     */
    public void parse(Element element) {
        url = XmlUtils.getElementValue(element, "url");
        link = XmlUtils.getElementValue(element, "link");
        title = XmlUtils.getElementValue(element, "title");
        description = XmlUtils.getElementValue(element, "description");
        String widthS = XmlUtils.getElementValue(element, "width");
        // Only text that is present is converted, so a missing width stays null on a fresh image.
        if (widthS != null) {
            width = Integer.valueOf(widthS);
        }
        String heightS = XmlUtils.getElementValue(element, "height");
        if (heightS != null) {
            height = Integer.valueOf(heightS);
        }
    }
}
