package net.galnenia.nest.restful;

/**
 * xml 或 流响应解析
 *
 */
public class XmlOrStreamBodyParser extends ObjectOrStreamBodyParser {
    /**
     * Shared instance that ObjectOrStreamBodyParser.get returns for the XML parser.
     */
    public static final XmlOrStreamBodyParser INSTANCE = new XmlOrStreamBodyParser();

    /**
     * Object replies go to the shared XmlBodyParser.
     */
    public XmlOrStreamBodyParser() {
        super(XmlBodyParser.INSTANCE);
    }
}
