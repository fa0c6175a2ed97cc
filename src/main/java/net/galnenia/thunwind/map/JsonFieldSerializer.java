/*
 * Converts field values to JSON and back through one shared instance that has no fields. serialize
 * writes the value as JSON text and returns it as UTF-8 bytes, a char array or a String, according
 * to the requested type. parse decodes byte arrays as UTF-8, turns any other value into a string,
 * and then reads it as the field type.
 */
package net.galnenia.thunwind.map;

import java.lang.reflect.Type;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.json.JsonParser;
import net.galnenia.commons.util.json.JsonSerializer;

public class JsonFieldSerializer implements FieldSerializer{

    public final static JsonFieldSerializer INSTANCE = new JsonFieldSerializer();

    private JsonFieldSerializer() {
    }

    @Override
    public <T> T serialize(Object value, Type valueType, Class<T> returnType) throws Exception {
        JsonSerializer serializer = new JsonSerializer();
        serializer.serialize(value,valueType);
        String s = serializer.toString();
        if(returnType == byte[].class){
            return (T)s.getBytes("UTF-8");
        }
        if(returnType == char[].class){
            return (T)s.toCharArray();
        }
        // Any other returnType gets the String through an unchecked cast, so a non-String type
        // fails only where the caller assigns the result.
        return (T)s;
    }

    @Override
    public <T> T parse(Object value, Type fieldType) throws Exception {
        String s;
        if(value instanceof byte[]){
            s = new String((byte[])value,"UTF-8");
        }else{
            s = DataConvert.toString(value);
        }
        JsonParser parser = new JsonParser(s);
        return parser.parse(fieldType);
    }

    @Override
    public Class getDefaultSerializeType() {
        return byte[].class;
    }
}
