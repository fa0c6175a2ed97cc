package net.galnenia.arachne;

/**
 * The HTTP method a service expects; all stands for any method.
 */
public enum HttpMethod {

    /**
     * Names are lower case, so name() gives "get", not "GET".
     */
    get, post, put, delete, all;

}
