/*
 * Inherits HttpResponseFactory's response lookup unchanged and adds no members.
 */
package net.galnenia.nest.integration;

public class ArachneResponseFactory extends HttpResponseFactory {
}
