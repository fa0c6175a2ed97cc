/*
 * Represents an RSS item enclosure as a URL, a byte length and a media type, kept in the three
 * attributes of an enclosure element.
 */
package net.galnenia.arachne.exts.rss;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RssEnclosure {

    private String url;
    /**
     * Defaults to 0 when never set.
     */
    private int length;
    private String type;

    public RssEnclosure() {
    }

    public RssEnclosure(String url, int length, String type) {
        this.url = url;
        this.length = length;
        this.type = type;
    }

    public RssEnclosure(Element element) {
        parse(element);
    }

    public String getUrl() {
        return url;
    }

    public RssEnclosure setUrl(String url) {
        this.url = url;
        return this;
    }

    public int getLength() {
        return length;
    }

    public RssEnclosure setLength(int length) {
        this.length = length;
        return this;
    }

    public String getType() {
        return type;
    }

    public RssEnclosure setType(String type) {
        this.type = type;
        return this;
    }

    /**
     * length is always written, so an enclosure with no length set emits length="0".
     */
    public Element toElement(Document document) {
        Element element = document.createElement("enclosure");
        element.setAttribute("url", url);
        element.setAttribute("length", Integer.toString(length));
        element.setAttribute("type", type);
        return element;
    }

    /**
     * A missing url or type attribute becomes null, while a missing length leaves the current
     * value in place (0 on a fresh object). Non-numeric length text throws NumberFormatException.
     */
    public void parse(Element element) {
        url = element.hasAttribute("url") ? element.getAttribute("url") : null;
        String lengthS = element.hasAttribute("length") ? element.getAttribute("length") : null;
        if (lengthS != null) {
            length = Integer.parseInt(lengthS);
        }
        type = element.hasAttribute("type") ? element.getAttribute("type") : null;
    }
}
