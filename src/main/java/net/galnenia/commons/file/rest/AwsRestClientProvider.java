/*
 * Builds an AwsRestFileClient when the URL host contains ".amazonaws." or args has type "aws", and
 * returns null otherwise. A null map, a missing accessKeyId or a missing secretAccessKey also
 * gives null. The client's root is the URL's protocol, host, optional port and path, so any query
 * is dropped. That root is then written back into args under "root".
 */
package net.galnenia.commons.file.rest;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import net.galnenia.commons.util.StringUtils;

public class AwsRestClientProvider implements RestClientProvider {
	public RestFileClient get(URL url, Map<String, Object> args) throws IOException {
		String host = url.getHost();
		if (args == null) {
			return null;
		}
		if (host.contains(".amazonaws.") || "aws".equals(args.get("type"))) {

			String accessKeyId = (String) args.get("accessKeyId");
			if (accessKeyId == null) {
				return null;
			}

			String secretAccessKey = (String) args.get("secretAccessKey");
			if (secretAccessKey == null) {
				return null;
			}

			String root = url.getProtocol() + "://" + url.getHost();
			int port = url.getPort();
			if (port > 0) {
				root = root + ":" + port;
			}

			String path = url.getPath();
			if (!StringUtils.isEmpty(path)) {
				root = root + path;
			}

			String hostHeader = (String) args.get("host");
			// This reads "root" before the put below replaces it, so the caller's own root path
			// still reaches the client.
			String rootPath = (String) args.get("root");

			AwsRestFileClient client = new AwsRestFileClient(root, hostHeader, rootPath,
					accessKeyId, secretAccessKey);
			args.put("root", root);

			String unsigned = (String) args.get("unsigned");
			// Only the exact string "true" turns unsigned mode on. A false value never turns it
			// off, so Amazon hosts stay unsigned by default.
			if ("true".equals(unsigned)) {
				client.setUnsigned(true);
			}

			String region = (String) args.get("region");
			if (region != null) {
				client.setRegion(region);
			}

			return client;
		}
		return null;
	}
}
