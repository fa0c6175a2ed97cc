/*
 * Receives a parsed URLPattern with the PageMethod and PageClass it belongs to.
 */
package net.galnenia.arachne;

/**
 * URL映射
 */
public interface UrlMapper {

	public void map(URLPattern pattern, PageMethod pm, PageClass pclass);

}
