/*
 * Converts one parameter value to its encoded form, given its name, its parameter type text and an
 * extra object.
 */
package net.galnenia.nest.restful;

/**
 * 参数编码
 *
 */
public interface RequestParameterEncoder {

    Object encode(Object value, String name, String parameterType, Object obj) throws Exception;
}
