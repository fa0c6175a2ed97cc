/*
 * Inherits HttpRequestFactory's request lookup unchanged and adds no members.
 */
package net.galnenia.nest.integration;

public class ArachneRequestFactory extends HttpRequestFactory {
}
