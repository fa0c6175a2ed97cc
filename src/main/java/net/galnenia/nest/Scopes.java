/*
 * Names of the bean scopes, kept as plain string constants.
 */
package net.galnenia.nest;

public interface Scopes {
    String SINGLETON = "singleton";
    String PROTOTYPE = "prototype";
    String THREAD = "thread";
    String REQUEST = "request";
    String SESSION = "session";
}
