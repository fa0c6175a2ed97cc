/*
 * Factory contract that builds a RestFileClient from a URL and an argument map.
 */
package net.galnenia.commons.file.rest;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

public interface RestClientProvider {
	public RestFileClient get(URL url, Map<String, Object> params) throws IOException;
}
