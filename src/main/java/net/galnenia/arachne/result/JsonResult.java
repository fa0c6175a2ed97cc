/*
 * A result that renders its own JSON and names its own charset.
 */
package net.galnenia.arachne.result;

/**
 * json接口
 */
public interface JsonResult {

    String toJson();

    String getCharset();
}
