/*
 * Shared object-or-stream parser preset with the JSON parser; ObjectOrStreamBodyParser.get returns
 * this INSTANCE for JsonBodyParser.INSTANCE.
 */
package net.galnenia.nest.restful;

/**
 * json 或 流响应解析
 *
 */
public class JsonOrStreamBodyParser extends ObjectOrStreamBodyParser {
    public static final JsonOrStreamBodyParser INSTANCE = new JsonOrStreamBodyParser();

    public JsonOrStreamBodyParser() {
        super(JsonBodyParser.INSTANCE);
    }
}
