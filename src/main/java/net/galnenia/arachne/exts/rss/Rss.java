package net.galnenia.arachne.exts.rss;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.galnenia.arachne.result.XmlResult;
import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Rss implements XmlResult {

    private String title = "";
    private String link = "";
    private String description = "";
    private String category;
    private String copyright;
    private RssImage image;
    private String language;
    private String generator = "";
    private String charset;
    private String docs;
    private String pubDate;
    private String lastBuildDate;
    private String managingEditor;
    private String webMaster;
    private Integer ttl;
    private RssTextInput textInput;
    /**
     * Both skip lists stay null until parse finds matching elements or a setter or adder fills
     * them; null means nothing is emitted for them.
     */
    private List<String> skipDays;
    private List<Integer> skipHours;
    /**
     * Never null. parse and addItem append to it, and getItems returns this same list, so callers
     * can change it directly.
     */
    private List<RssItem> items = new ArrayList<>();

    public Rss() {
    }

    public Rss(Document document) {
        parse(document);
    }

    public Rss(Element element) {
        parse(element);
    }

    /**
     * Fetches and parses the feed during construction; network and XML failures surface as the
     * declared Exception.
     */
    public Rss(String url) throws Exception {
        parseFromUrl(url);
    }

    /**
     * Builds an rss element with version 2.0 holding one channel, then appends children in a fixed
     * order: the text fields, the optional image, more text fields, ttl, the text input, the skip
     * values, and finally one element per item.
     */
    @Override
    public Document toDocument() throws Exception {
        Document document = XmlUtils.createDocument();
        Element rssElement = document.createElement("rss");
        rssElement.setAttribute("version", "2.0");
        document.appendChild(rssElement);
        Element channelElement = document.createElement("channel");
        rssElement.appendChild(channelElement);
        XmlUtils.appendChildElement(channelElement, "title", title);
        XmlUtils.appendChildElement(channelElement, "link", link);
        // Description goes out as CDATA, so markup inside it passes through without escaping.
        XmlUtils.appendCDATAChildElement(channelElement, "description", description);
        // Optional fields such as category are passed even when null; XmlUtils decides whether
        // that yields an empty element or none.
        XmlUtils.appendChildElement(channelElement, "category", category);
        XmlUtils.appendChildElement(channelElement, "copyright", copyright);
        if (image != null) {
            channelElement.appendChild(image.toElement(document));
        }
        XmlUtils.appendChildElement(channelElement, "language", language);
        XmlUtils.appendChildElement(channelElement, "generator", generator);
        XmlUtils.appendChildElement(channelElement, "docs", docs);
        XmlUtils.appendChildElement(channelElement, "pubDate", pubDate);
        XmlUtils.appendChildElement(channelElement, "lastBuildDate", lastBuildDate);
        XmlUtils.appendChildElement(channelElement, "managingEditor", managingEditor);
        XmlUtils.appendChildElement(channelElement, "webMaster", webMaster);
        // ttl is only written when set; for example, 60 becomes a ttl element with text 60.
        if (ttl != null) {
            XmlUtils.appendChildElement(channelElement, "ttl", ttl.toString());
        }
        if (textInput != null) {
            channelElement.appendChild(textInput.toElement(document));
        }
        // Each skip day becomes its own skipDays element, so [Saturday, Sunday] yields two sibling
        // skipDays elements under channel, which is the shape parse reads back.
        if (skipDays != null) {
            for (String skipDay : skipDays) {
                XmlUtils.appendChildElement(channelElement, "skipDays", skipDay);
            }
        }
        if (skipHours != null) {
            for (Integer skipHour : skipHours) {
                XmlUtils.appendChildElement(channelElement, "skipHours", skipHour.toString());
            }
        }
        for (RssItem item : items) {
            channelElement.appendChild(item.toElement(document));
        }
        return document;
    }

    /**
     * Delegates to the root element, which must be the rss element that holds channel.
     */
    public void parse(Document document) {
        parse(document.getDocumentElement());
    }

    /**
     * Reads the channel child field by field. Text fields are overwritten on every call, but
     * image, ttl, text input and the skip lists are assigned only when their element exists, so
     * earlier values survive a parse of a feed that lacks them.
     */
    public void parse(Element rssElement) {
        Element channelElement = XmlUtils.getChildElement(rssElement, "channel");
        title = XmlUtils.getElementValue(channelElement, "title");
        link = XmlUtils.getElementValue(channelElement, "link");
        description = XmlUtils.getElementValue(channelElement, "description");
        category = XmlUtils.getElementValue(channelElement, "category");
        copyright = XmlUtils.getElementValue(channelElement, "copyright");
        Element imageElement = XmlUtils.getChildElement(channelElement, "image");
        if (imageElement != null) {
            image = new RssImage(imageElement);
        }
        language = XmlUtils.getElementValue(channelElement, "language");
        generator = XmlUtils.getElementValue(channelElement, "generator");
        docs = XmlUtils.getElementValue(channelElement, "docs");
        pubDate = XmlUtils.getElementValue(channelElement, "pubDate");
        lastBuildDate = XmlUtils.getElementValue(channelElement, "lastBuildDate");
        managingEditor = XmlUtils.getElementValue(channelElement, "managingEditor");
        webMaster = XmlUtils.getElementValue(channelElement, "webMaster");
        String ttlS = XmlUtils.getElementValue(channelElement, "ttl");
        // Integer.valueOf throws NumberFormatException for non-numeric text such as "1h", which
        // aborts the parse after the earlier fields have already been replaced.
        if (ttlS != null) {
            ttl = Integer.valueOf(ttlS);
        }
        Element textInputElement = XmlUtils.getChildElement(channelElement, "textInput");
        if (textInputElement != null) {
            textInput = new RssTextInput(textInputElement);
        }
        // Every matching skipDays element adds one value; the list is created only when at least
        // one exists, so feeds without them keep null.
        NodeList skipDaysNodes = XmlUtils.getChildElements(channelElement, "skipDays");
        int skipDaysSize = skipDaysNodes.getLength();
        if (skipDaysSize > 0) {
            skipDays = new ArrayList<>(skipDaysSize);
            for (int i = 0; i < skipDaysSize; i++) {
                Element skipDaysElement = (Element) skipDaysNodes.item(i);
                skipDays.add(XmlUtils.getElementValue(skipDaysElement));
            }
        }
        NodeList skipHoursNodes = XmlUtils.getChildElements(channelElement, "skipHours");
        int skipHoursSize = skipHoursNodes.getLength();
        if (skipHoursSize > 0) {
            skipHours = new ArrayList<>(skipHoursSize);
            for (int i = 0; i < skipHoursSize; i++) {
                Element skipHoursElement = (Element) skipHoursNodes.item(i);
                // Each hour's text must parse as an integer, or NumberFormatException stops the
                // parse partway.
                skipHours.add(Integer.valueOf(XmlUtils.getElementValue(skipHoursElement)));
            }
        }
        NodeList itemNodes = XmlUtils.getChildElements(channelElement, "item");
        int itemNodeSize = itemNodes.getLength();
        // Items are appended to the existing list, not swapped in.
        for (int i = 0; i < itemNodeSize; i++) {
            Element itemElement = (Element) itemNodes.item(i);
            items.add(new RssItem(itemElement));
        }
    }

    /**
     * Opens the URL stream and parses it as XML; the finally block closes the stream even when
     * parsing throws.
     */
    public void parseFromUrl(String url) throws Exception {
        InputStream in = IOUtils.getStreamByUrl(url);
        try {
            parse(XmlUtils.createDocument(in));
        } finally {
            IOUtils.close(in);
        }
    }

    public String getTitle() {
        return title;
    }

    public Rss setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getLink() {
        return link;
    }

    public Rss setLink(String link) {
        this.link = link;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Rss setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getLanguage() {
        return language;
    }

    public Rss setLanguage(String language) {
        this.language = language;
        return this;
    }

    public RssImage getImage() {
        return image;
    }

    public Rss setImage(RssImage image) {
        this.image = image;
        return this;
    }

    public String getGenerator() {
        return generator;
    }

    public Rss setGenerator(String generator) {
        this.generator = generator;
        return this;
    }

    public String getCopyright() {
        return copyright;
    }

    public Rss setCopyright(String copyright) {
        this.copyright = copyright;
        return this;
    }

    @Override
    public String getCharset() {
        return charset;
    }

    public Rss setCharset(String charset) {
        this.charset = charset;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public Rss setCategory(String category) {
        this.category = category;
        return this;
    }

    public String getDocs() {
        return docs;
    }

    public Rss setDocs(String docs) {
        this.docs = docs;
        return this;
    }

    public String getPubDate() {
        return pubDate;
    }

    public Rss setPubDate(String pubDate) {
        this.pubDate = pubDate;
        return this;
    }

    /**
     * Stores the text produced by DateUtils.toString, so the stored format is whatever that
     * utility yields.
     */
    public Rss setPubDate(Date pubDate) {
        this.pubDate = DateUtils.toString(pubDate);
        return this;
    }

    public String getLastBuildDate() {
        return lastBuildDate;
    }

    public Rss setLastBuildDate(String lastBuildDate) {
        this.lastBuildDate = lastBuildDate;
        return this;
    }

    public Rss setLastBuildDate(Date lastBuildDate) {
        this.lastBuildDate = DateUtils.toString(lastBuildDate);
        return this;
    }

    public String getManagingEditor() {
        return managingEditor;
    }

    public Rss setManagingEditor(String managingEditor) {
        this.managingEditor = managingEditor;
        return this;
    }

    public String getWebMaster() {
        return webMaster;
    }

    public Rss setWebMaster(String webMaster) {
        this.webMaster = webMaster;
        return this;
    }

    public Integer getTtl() {
        return ttl;
    }

    public Rss setTtl(Integer ttl) {
        this.ttl = ttl;
        return this;
    }

    public RssTextInput getTextInput() {
        return textInput;
    }

    public Rss setTextInput(RssTextInput textInput) {
        this.textInput = textInput;
        return this;
    }

    public List<String> getSkipDays() {
        return skipDays;
    }

    public Rss setSkipDays(List<String> skipDays) {
        this.skipDays = skipDays;
        return this;
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the varargs array, which is why addSkipDay
     * copies non-ArrayList lists before adding.
     */
    public Rss setSkipDays(String... skipDays) {
        this.skipDays = Arrays.asList(skipDays);
        return this;
    }

    /**
     * Creates the list on first use. Any list that is not an ArrayList, such as one from the
     * varargs setter, is first copied into a new ArrayList, and from then on this Rss no longer
     * shares the caller's list.
     */
    public Rss addSkipDay(String skipDay) {
        if (skipDays == null) {
            skipDays = new ArrayList<>();
        } else if (!(skipDays instanceof ArrayList)) {
            skipDays = new ArrayList<>(skipDays);
        }
        skipDays.add(skipDay);
        return this;
    }

    public List<Integer> getSkipHours() {
        return skipHours;
    }

    public Rss setSkipHours(List<Integer> skipHours) {
        this.skipHours = skipHours;
        return this;
    }

    public Rss setSkipHours(Integer... skipHours) {
        this.skipHours = Arrays.asList(skipHours);
        return this;
    }

    /**
     * Follows the same rules as addSkipDay: create on first use, and copy non-ArrayList lists
     * before adding.
     */
    public Rss addSkipHour(Integer skipHour) {
        if (skipHours == null) {
            skipHours = new ArrayList<>();
        } else if (!(skipHours instanceof ArrayList)) {
            skipHours = new ArrayList<>(skipHours);
        }
        skipHours.add(skipHour);
        return this;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<RssItem> getItems() {
        return items;
    }

    public Rss addItem(RssItem item) {
        items.add(item);
        return this;
    }
}
