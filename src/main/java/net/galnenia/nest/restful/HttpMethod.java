/*
 * Enumerates the four HTTP verbs a call can use: GET, POST, PUT and DELETE.
 */
package net.galnenia.nest.restful;

/**
 * http 调用方法
 *
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
