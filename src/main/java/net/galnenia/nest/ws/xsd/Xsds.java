/*
 * Loads XML Schema documents and caches each parsed Schema in static maps keyed by URL text,
 * shared across the JVM; a second map ties a namespace to a schema URL. getSchemaForNamespace goes
 * through that map and then the cache. Methods touching the maps synchronize on the class, so each
 * key is parsed at most once.
 */
package net.galnenia.nest.ws.xsd;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Document;

public class Xsds {
	private static Map<String, Schema> xsds = new HashMap<String, Schema>();
	private static Map<String, String> urls = new HashMap<String, String>();

	public synchronized static String getUrl(String namespace) {
		return urls.get(namespace);
	}

	public synchronized static void setUrl(String namespace, String url) {
		urls.put(namespace, url);
	}

	/**
	 * The schema is cached under the given string as well as under the resolved URL's text, so
	 * both forms hit the cache later.
	 */
	public synchronized static Schema getSchema(String url) throws Exception {
		Schema schema = xsds.get(url);
		if (schema == null) {
			URL u = IOUtils.getURL(url, Schema.class);
			schema = getSchema(u);
			xsds.put(url, schema);
		}
		return schema;
	}

	public synchronized static Schema getSchema(URL u) throws Exception {
		String url = u.toString();
		Schema schema = xsds.get(url);
		if (schema == null) {
			XsdParser xsdParser = new XsdParser();
			xsdParser.setUrl(url);
			// The stream is closed in finally even when building the document fails.
			InputStream is = u.openStream();
			Document doc;
			try {
				doc = XmlUtils.createDocument(is);
			} finally {
				IOUtils.close(is);
			}
			schema = xsdParser.parseSchema(doc.getDocumentElement());
			xsds.put(url, schema);
		}
		return schema;
	}

	public static Schema getSchemaForNamespace(String namespace) throws Exception {
		String url = getUrl(namespace);
		if (!StringUtils.isEmpty(url)) {
			return getSchema(url);
		} else {
			return null;
		}
	}

}
