/*
 * Turns a field value into an XML document and back. serialize builds the document with
 * XmlBeanSerializer, saves it as UTF-8 bytes and returns them as byte[], char[] or String by
 * returnType. parse takes bytes as they are or turns any other value into a string and encodes it
 * as UTF-8, then loads the root element into the field type through the shared LOADER.
 */
package net.galnenia.thunwind.map;

import java.lang.reflect.Type;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.xml.XmlBeanLoader;
import net.galnenia.commons.util.xml.XmlBeanSerializer;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Document;

/**
 * Stores a field as an XML document written by XmlBeanSerializer and read back by XmlBeanLoader,
 * encoded in UTF-8.
 */
public class XmlFieldSerializer implements FieldSerializer {

    public final static XmlFieldSerializer INSTANCE = new XmlFieldSerializer();

    private static final XmlBeanLoader LOADER = new XmlBeanLoader() {
    };

    private XmlFieldSerializer() {
    }

    @Override
    public <T> T serialize(Object value, Type valueType, Class<T> returnType) throws Exception {
        XmlBeanSerializer serializer = new XmlBeanSerializer(null);
        serializer.serialize(value, valueType);
        byte[] bytes = XmlUtils.saveDocument(serializer.getDocument(), "UTF-8");
        if (returnType == byte[].class) {
            return (T) bytes;
        }
        // Any return type other than byte[] and char[] gets a String.
        String s = new String(bytes, "UTF-8");
        if (returnType == char[].class) {
            return (T) s.toCharArray();
        }
        return (T) s;
    }

    @Override
    public <T> T parse(Object value, Type fieldType) throws Exception {
        byte[] bytes;
        if (value instanceof byte[]) {
            bytes = (byte[]) value;
        } else {
            // Text is encoded back to UTF-8, the encoding serialize wrote, before the document is
            // read.
            bytes = DataConvert.toString(value).getBytes("UTF-8");
        }
        Document document = XmlUtils.createDocument(bytes);
        return LOADER.loadObject(document.getDocumentElement(), fieldType);
    }

    @Override
    public Class getDefaultSerializeType() {
        return byte[].class;
    }
}
