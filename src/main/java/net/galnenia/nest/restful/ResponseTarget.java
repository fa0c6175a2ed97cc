package net.galnenia.nest.restful;

/**
 * Lists the seven places a ResponseItem's value can be written to.
 */
public enum  ResponseTarget {
    RETURN_VAL,
    PROPERTY,
    HEADER,
    PARAMETER,
    PATH,
    FORM_PARAMETER,
    BODY_PARAMETER
}
