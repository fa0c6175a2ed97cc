/*
 * Kinds of call data that invoke can pass to an advice parameter.
 */
package net.galnenia.commons.aop.base;

public enum ArgType {
    TARGET_OBJECT,
    METHOD_NAME,
    PARAMETER,
    PARAMETER_TYPE,
    PARAMETER_NAME,
    RETURN_VALUE,
    RETURN_TYPE,
    EXCEPTION,
}
