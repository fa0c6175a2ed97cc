package net.galnenia.nest.restful;

/**
 * Lists the four kinds of response data a ResponseItem can read from.
 */
public enum ResponseSource {
    HEADER,
    BODY,
    RETURN_VAL,
    STATUS
}
