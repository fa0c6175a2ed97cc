package net.galnenia.nest.restful;

import net.galnenia.commons.httpclient.HttpContent;
import net.galnenia.commons.httpclient.StreamHttpContent;
import net.galnenia.commons.util.xml.XmlBeanSerializer;
import net.galnenia.commons.util.xml.XmlUtils;

/**
 * Xml 编码: the body object as a UTF-8 XML document written by XmlBeanSerializer (a "root"
 * element with one child element per property).
 */
public class XmlBodyEncoder extends ObjectBodyEncoder {
    public static final XmlBodyEncoder INSTANCE = new XmlBodyEncoder();

    @Override
    protected HttpContent toHttpContent(Object obj) throws Exception {
        // A new serializer on each call, since the document it builds belongs to one body.
        XmlBeanSerializer serializer = new XmlBeanSerializer(null);
        serializer.serialize(obj);
        // The document is saved as UTF-8, matching the charset named in the content type.
        return new StreamHttpContent(XmlUtils.saveDocument(serializer.getDocument(), "UTF-8"), "application/xml;charset=UTF-8");
    }
}
