/*
 * Built-in XML Schema simple types as enum constants, each reporting the XSD namespace. Types
 * whose schema names are Java keywords are declared capitalized (Boolean, Int, Byte and so on),
 * and getType and getName convert between those constants and the lowercase schema names.
 * toJavaType and forJavaType map between schema types and Java classes. getValue parses text into
 * the mapped Java value, handling binary, list, QName and string-normalizing types itself and
 * delegating the rest to DataConvert.
 */
package net.galnenia.nest.ws.xsd;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Element;

public enum XsdBaseType implements XsdType {
    string,
    normalizedString,
    token,
    ENTITIES,
    ENTITY,
    ID,
    IDREF,
    IDREFS,
    language,
    Name,
    NCName,
    NMTOKEN,
    NMTOKENS,
    QName,
    NOTATION,

    anyURI,
    decimal,
    integer,
    Byte,
    Int,
    Long,
    Short,
    negativeInteger,
    nonNegativeInteger,
    nonPositiveInteger,
    positiveInteger,
    unsignedLong,
    unsignedInt,
    unsignedShort,
    unsignedByte,
    Double,
    Float,
    Boolean,

    date,
    time,
    dateTime,
    duration,
    gDay,
    gMonth,
    gMonthDay,
    gYear,
    gYearMonth,


    base64Binary,
    hexBinary,
    ;

    /**
     * The seven lowercase keyword names are mapped by hand, because valueOf is case-sensitive and
     * "int" would not match Int.
     */
    public static XsdBaseType getType(String name) {
        switch (name) {
            case "boolean":
                return Boolean;
            case "int":
                return Int;
            case "byte":
                return Byte;
            case "short":
                return Short;
            case "long":
                return Long;
            case "double":
                return Double;
            case "float":
                return Float;
        }

        // Everything else must match a constant name exactly: "NCName" works, "Int" also works,
        // and an unknown name such as "anyType" throws IllegalArgumentException.
        return valueOf(name);
    }

    /**
     * Only the seven keyword types are lowercased, so Boolean gives "boolean"; a blanket
     * lowercasing would turn "NCName" into "ncname".
     */
    @Override
    public String getName() {
        switch (this) {
            case Boolean:
            case Int:
            case Byte:
            case Short:
            case Long:
            case Double:
            case Float:
                return name().toLowerCase();

            default:
                return name();
        }
    }

    @Override
    public String getTargetNamespace() {
        return XMLConstants.W3C_XML_SCHEMA_NS_URI;
    }

    public Class<?> toJavaType() {
        switch (this) {
            case Boolean:
                return java.lang.Boolean.class;

            case Int:
            case integer:
            case unsignedInt:
            case positiveInteger:
            case negativeInteger:
            case nonPositiveInteger:
            case nonNegativeInteger:
            // gDay maps to Integer like the integer family, while the other g* types map to
            // java.time classes.
            case gDay:
                return Integer.class;

            case Byte:
            case unsignedByte:
                return java.lang.Byte.class;

            case Short:
            case unsignedShort:
                return java.lang.Short.class;

            case Long:
            case unsignedLong:
                return java.lang.Long.class;

            case Double:
            case decimal:
                return java.lang.Double.class;

            case Float:
                return java.lang.Float.class;

            case dateTime:
                return java.util.Date.class;
            case date:
                return java.sql.Date.class;
            case time:
                return java.sql.Time.class;

            case gMonth:
                return java.time.Month.class;
            case gYear:
                return java.time.Year.class;
            case gYearMonth:
                return java.time.YearMonth.class;
            case gMonthDay:
                return java.time.MonthDay.class;

            case base64Binary:
            case hexBinary:
                return byte[].class;

            case ENTITIES:
            case IDREFS:
            case NMTOKENS:
                return String[].class;

        }
        // The unlisted types fall through to String, among them string, token, ID, language,
        // anyURI, QName, NOTATION and duration.
        return String.class;
    }

    /**
     * Checks run in order and accept both primitive and boxed classes. The mapping does not mirror
     * toJavaType: integer.toJavaType() is Integer.class, but forJavaType(Integer.class) returns
     * Int.
     */
    public static XsdBaseType forJavaType(Class<?> type) {

        if (type == Boolean.class || type == boolean.class)
            return XsdBaseType.Boolean;

        if (type == Integer.class || type == int.class)
            return XsdBaseType.Int;

        if (type == Byte.class || type == byte.class)
            return XsdBaseType.Byte;

        if (type == Short.class || type == short.class)
            return XsdBaseType.Short;

        if (type == Long.class || type == long.class)
            return XsdBaseType.Long;

        if (type == Float.class || type == float.class)
            return XsdBaseType.Float;

        if (type == Double.class || type == double.class)
            return XsdBaseType.Double;

        // byte[] always maps to base64Binary, never to hexBinary.
        if (type == byte[].class)
            return XsdBaseType.base64Binary;

        if (type == QName.class)
            return XsdBaseType.QName;

        if (DataConvert.isString(type))
            return XsdBaseType.string;

        // Non-string types are classified by the name that DataConvert reports; a class with no
        // matching name falls through to null.
        String dataTypeName = DataConvert.getDataTypeName(type);
        if (dataTypeName != null) {
            switch (dataTypeName) {
                case "datetime":
                    return XsdBaseType.dateTime;

                case "date":
                    return XsdBaseType.date;
                case "time":
                    return XsdBaseType.time;

                case "year":
                    return gYear;

                case "month":
                    return gMonth;

                case "monthday":
                    return gMonthDay;

                case "yearmonth":
                    return gYearMonth;

            }
        }
        return null;
    }

    /**
     * element is used only for QName, where namespace prefixes are resolved against it; the other
     * cases read only text.
     */
    public Object getValue(String text, Element element) {
        switch (this) {
            case base64Binary:
                return CommonUtils.base64ToByteArray(text);

            case hexBinary: {
                return CommonUtils.hexToByteArray(text);
            }

            case ENTITIES:
            case IDREFS:
            case NMTOKENS:
                // List types are trimmed and then split on single spaces, so "a  b" yields ["a",
                // "", "b"].
                return text.trim().split(" ");

            case QName:
                return XmlUtils.getQName(text, element);

            case normalizedString:
                // CR, LF and tab are deleted rather than replaced by a space, so "a\tb" becomes
                // "ab".
                return text.replaceAll("[\\r\\n\\t]", "");

            // Example: " x \n y " is trimmed to "x \n y", the newline is deleted to give "x  y",
            // and the whitespace run is collapsed to "x y".
            case token:
                text = text.trim();
                text = text.replaceAll("[\\r\\n\\t]", "");
                text = text.replaceAll("\\s+", " ");
                return text;

            default:
                // Parsing of the remaining types is left to DataConvert, using the class that
                // toJavaType picks.
                return DataConvert.convertValue(toJavaType(), text);
        }
    }

    /**
     * Returns the schema name, so Boolean prints as "boolean"; name() still gives the constant
     * name.
     */
    @Override
    public String toString() {
        return getName();
    }
}
