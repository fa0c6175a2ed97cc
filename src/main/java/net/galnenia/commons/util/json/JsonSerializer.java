/*
 * Writes Java objects as JSON text, or as JavaScript expressions when generateToStringAndValueOf
 * is set, by overriding the output hooks of BeanSerializer and appending everything to one
 * StringBuilder. The overridden serialize writes the key and separator before each object member
 * and sends non-Script values on to the inherited version. The other overrides write nulls,
 * scalars, collections and the braces around beans. Layout state lives in the buffer and indent:
 * serializeBetween picks a separator by looking at the buffer's last character, and indent tracks
 * nesting for formatted output. Call clear before reusing an instance for another value.
 */
package net.galnenia.commons.util.json;

import java.lang.reflect.Type;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.Filter;
import net.galnenia.commons.util.FormatFactory;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.TypeValue;
import net.galnenia.commons.util.bean.BeanSerializer;
import net.galnenia.commons.util.io.Base64;

public class JsonSerializer extends BeanSerializer<JsonSerializer> {

    /**
     * Holds raw script text that serialize writes verbatim, without quotes or escaping, so the
     * output can contain code rather than a string literal.
     */
    public static class BaseScript implements Script {

        private String script;

        public BaseScript(String script) {
            this.script = script;
        }

        public String toString() {
            return this.script;
        }

    }

    /**
     * Marker type: any value implementing it is written through its toString unchanged instead of
     * being serialized as data.
     */
    public static interface Script {
    }

    /**
     * Shared java.text Format adapter. Each format call builds a fresh default JsonSerializer, so
     * no buffer or indent state carries over between calls, and any exception is rethrown as
     * IllegalArgumentException. Parsing is not supported.
     */
    public static final Format JSONFORMAT = new Format() {
        private static final long serialVersionUID = 1655651014862219298L;


        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            try {
                // A null target is replaced by a new buffer, which is then returned.
                if (toAppendTo == null) {
                    toAppendTo = new StringBuffer();
                }
                toAppendTo.append(new JsonSerializer().serialize(obj));
                return toAppendTo;
            } catch (Exception ex) {
                throw new IllegalArgumentException(ex);
            }
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            throw new UnsupportedOperationException("Method not implemented.");
        }
    };

    /**
     * Returns JSONFORMAT for every class and content string.
     */
    public static final FormatFactory JSONFORMATFACTORY = new FormatFactory() {
        @Override
        public Format getFormat(Class c, String content) {
            return JSONFORMAT;
        }
    };

    /**
     * Output target shared by every hook; serializeBetween reads its last character to decide on
     * separators.
     */
    private StringBuilder buffer;
    private boolean serializeNull = true;
    /**
     * When set, dates become new Date(millis) expressions, beans gain toString/valueOf functions
     * and strings are escaped with HtmlUtils, so the result is JavaScript rather than strict JSON.
     */
    private boolean generateToStringAndValueOf;
    private boolean serializeBytesToBase64 = true;
    private boolean formated;
    /**
     * Current nesting depth; serializeIndent writes two spaces per level.
     */
    private int indent = 0;

    public JsonSerializer() {
        this.buffer = new StringBuilder();
    }

    public JsonSerializer(Filter<PropertyInfo> filter) {
        super(filter);
        this.buffer = new StringBuilder();
    }

    /**
     * Appends to the caller's builder; existing content stays in front and its last character
     * affects the first separator written.
     */
    public JsonSerializer(StringBuilder buffer) {
        this.buffer = buffer;
    }

    public JsonSerializer(StringBuilder buffer, Filter<PropertyInfo> filter) {
        super(filter);
        this.buffer = buffer;
    }

    public boolean isSerializeNull() {
        return serializeNull;
    }

    public JsonSerializer setSerializeNull(boolean serializeNull) {
        this.serializeNull = serializeNull;
        return this;
    }

    public boolean isGenerateToStringAndValueOf() {
        return generateToStringAndValueOf;
    }

    public JsonSerializer setGenerateToStringAndValueOf(
            boolean generateToStringAndValueOf) {
        this.generateToStringAndValueOf = generateToStringAndValueOf;
        return this;
    }

    public boolean isSerializeBytesToBase64() {
        return serializeBytesToBase64;
    }

    public JsonSerializer setSerializeBytesToBase64(boolean serializeBytesToBase64) {
        this.serializeBytesToBase64 = serializeBytesToBase64;
        return this;
    }

    public boolean isFormated() {
        return formated;
    }

    public JsonSerializer setFormated(boolean formated) {
        this.formated = formated;
        return this;
    }

    protected void serializeIndent() {
        for (int i = 0; i < indent; i++) {
            this.buffer.append("  ");
        }
    }

    /**
     * Writes the separator before an object member. In formatted mode, a buffer that already ends
     * a line (just after the opening brace and newline) needs no comma; otherwise ",\r\n" is
     * added, followed by the indent. In compact mode, a comma is added unless the previous
     * character is '{', which marks the first member.
     */
    protected void serializeBetween() {
        if (formated) {
            if (!StringUtils.endsWith(buffer, "\n")) {
                buffer.append(",\r\n");
            }
            serializeIndent();
        } else if (!StringUtils.endsWith(buffer, "{")) {
            buffer.append(",");
        }
    }

    @Override
    protected void serialize(Object bean, String properties, String property, Type type, PropertyInfo propertyInfo, Object parent) throws Exception {
        // Only object members carry a property name; collection elements and type-info values pass
        // null and so get neither a separator nor a key.
        if (property != null) {
            serializeBetween();
            buffer.append("\"").append(escapeString(property)).append("\":");
        }
        // Script values skip the inherited serialize and are inserted as raw text.
        if (bean instanceof Script) {
            buffer.append(bean.toString());
        } else {
            super.serialize(bean, properties, property, type, propertyInfo, parent);
        }
    }

    @Override
    protected void serializeNull(String properties, String property, Type type) throws Exception {
        buffer.append("null");
    }

    @Override
    protected void serializeValue(Object value, String properties, String property) throws Exception {
        // Branch order matters: Date and Calendar are checked before the generic
        // DataConvert.isDate test, and Enum before the string fallback. Example: Integer 5 is
        // written as 5, and the string a"b as a quoted, escaped literal. When
        // generateToStringAndValueOf is set, a Date at epoch zero becomes new Date(0).
        final Class type = value.getClass();
        if (Date.class.isAssignableFrom(type)) {
            if (generateToStringAndValueOf) {
                buffer.append("new Date(").append(((Date) value).getTime()).append(")");
            } else {
                buffer.append("\"").append(DateUtils.toString((Date) value)).append("\"");
            }
        } else if (value instanceof Calendar) {
            if (generateToStringAndValueOf) {
                buffer.append("new Date(").append(((Calendar) value).getTimeInMillis()).append(")");
            } else {
                buffer.append("\"").append(DateUtils.toString(((Calendar) value).getTime())).append("\"");
            }
        } else if (value instanceof Enum) {
            // Enums are written as a quoted string taken from getConfig().getEnumValue.
            buffer.append("\"").append(getConfig().getEnumValue((Enum) value)).append("\"");
        } else if (DataConvert.isDate(type)) {
            if (generateToStringAndValueOf) {
                buffer.append("new Date(").append(DataConvert.convertType(Date.class, value).getTime()).append(")");
            } else {
                buffer.append("\"").append(DataConvert.toString(value)).append("\"");
            }
        } else if (value instanceof byte[]) {
            // With Base64 off, the bytes go through serializeArray with byte as the element type.
            if (serializeBytesToBase64) {
                buffer.append("\"").append(Base64.byteArrayToBase64((byte[]) value)).append("\"");
            } else {
                serializeArray(value, properties, property, byte.class, null);
            }
        } else {
            // Numbers and Booleans are written unquoted in their string form; everything else is
            // escaped and quoted.
            String s = DataConvert.getValueString(value);
            if (DataConvert.isNumber(type) || value instanceof Boolean) {
                buffer.append(s);
            } else {
                s = escapeString(s);
                buffer.append("\"").append(s).append("\"");
            }
        }
    }

    @Override
    protected void serializeThrowable(Throwable th, String properties, String property) throws Exception {
        // Throwables are written as a JavaScript Error constructor call carrying the escaped
        // message.
        buffer.append("new Error(\"").append(escapeString(th.getMessage())).append("\")");
    }

    @Override
    protected void serializeCollection(Collection c, String properties, String property, Type elementType, PropertyInfo propertyInfo) throws Exception {
        // first stays false until one element has been written, so a comma goes before every later
        // element. Indent rises only for a non-empty collection, so an empty one is written as []
        // even in formatted mode, while each element of a non-empty one starts on its own indented
        // line.
        buffer.append("[");
        if (this.formated && c.size() > 0) {
            this.indent++;
        }
        boolean first = false;
        for (Object obj : c) {
            if (first) {
                buffer.append(",");
            } else {
                first = true;
            }
            if (this.formated) {
                buffer.append("\r\n");
                serializeIndent();
            }
            // Null elements are written directly as null without going through the serialize
            // hooks.
            if (obj == null) {
                buffer.append("null");
            } else {
                // Elements carry no property name, so serialize writes no key or separator for
                // them; the collection is passed as parent.
                serialize(obj, properties, null, elementType, propertyInfo, c);
            }

        }
        if (this.formated && c.size() > 0) {
            buffer.append("\r\n");
            this.indent--;
            serializeIndent();
        }
        buffer.append("]");
    }

    @Override
    protected boolean beginSerializeBean(Object obj, String properties, String property,
                                         Class realType, Type type, PropertyInfo propertyInfo) throws Exception {
        // Opens the object, then writes the entries from getSerializedTypeInfos as leading keys.
        buffer.append("{");
        if (this.formated) {
            buffer.append("\r\n");
            this.indent++;
        }

        if (realType != null) {
            Map<String, Object> infos = this.getSerializedTypeInfos(properties, property, realType, type, propertyInfo, obj);
            if (infos != null) {
                boolean b = false;
                boolean first = true;
                for (Map.Entry<String, Object> entry : infos.entrySet()) {
                    if (first) {
                        first = false;
                    } else {
                        buffer.append(",");
                    }
                    if (this.formated) {
                        serializeIndent();
                    }
                    buffer.append("\"").append(escapeString(entry.getKey())).append("\":");
                    Object value = entry.getValue();
                    // b records whether a type-info entry holds the bean itself, directly or
                    // wrapped in a TypeValue, and is returned to the caller. False is returned
                    // when there is no real type or no infos.
                    if (value == obj || value instanceof TypeValue && ((TypeValue) value).getValue() == obj) {
                        b = true;
                    }
                    serialize(value, null, null, null, null, null);
                }
                return b;
            }
        }
        return false;
    }

    @Override
    protected void betweenSerializeBean(Object obj, String properties, String property)
            throws Exception {
    }

    @Override
    protected void endSerializeBean(Object obj, String properties, String property) throws Exception {
        if (generateToStringAndValueOf) {
            if (!(obj instanceof Map) && !(obj instanceof Collection)) {
                Class type = BeanUtils.getRealClass(obj.getClass());
                // A toString function is added only when the real class overrides Object.toString;
                // getMethod otherwise finds the inherited method, so it does not throw here.
                if (type.getMethod("toString").getDeclaringClass() != Object.class) {
                    serializeBetween();
                    buffer.append("toString:function(){return \"").append(escapeString(obj.toString())).append("\";}");
                }
                // valueOf is added only when DataConvert.valueOf yields a non-null value different
                // from the bean; a value that is not a base type is first reduced to its string
                // form.
                Object value = DataConvert.valueOf(obj);
                if (value != null && value != obj) {
                    if (!DataConvert.isBaseType(value)) {
                        value = value.toString();
                    }
                    serializeBetween();
                    buffer.append("valueOf:function(){return ");
                    serialize(value, properties, null, value.getClass(), null, obj);
                    buffer.append(";}");
                }
            }
        }
        // Ends the line and drops one indent level, balancing the increment in beginSerializeBean.
        if (this.formated) {
            buffer.append("\r\n");
            this.indent--;
            serializeIndent();
        }
        buffer.append("}");
    }

    public Appendable getBuffer() {
        return buffer;
    }

    public String toString() {
        return this.buffer.toString();
    }

    /**
     * Writes a call of the form methodName(arg1,arg2), serializing each argument in turn with
     * commas between them; returns this for chaining.
     */
    public JsonSerializer executeJsMethod(String methodName, Object... args)
            throws Exception {
        buffer.append(methodName);
        buffer.append("(");
        boolean first = false;
        for (Object obj : args) {
            if (first) {
                buffer.append(",");
            } else {
                first = true;
            }
            serialize(obj);
        }
        buffer.append(")");
        return this;
    }

    /**
     * Empties the buffer and resets nesting so the instance can serialize a new value from
     * scratch.
     */
    public void clear() {
        this.buffer.setLength(0);
        this.indent = 0;
    }

    /**
     * The escaping follows generateToStringAndValueOf: HtmlUtils when emitting JavaScript,
     * StringUtils otherwise.
     */
    public String escapeString(String s) {
        if (this.generateToStringAndValueOf) {
            return HtmlUtils.escapeString(s);
        } else {
            return StringUtils.escapeString(s, false);
        }
    }
}
