/*
 * S3-style REST client. The constructor works out the bucket, region, Host header and server base
 * from the root URL, using virtual-host or path style. initConnection signs each request with
 * AwsV4Authorization, and it first finds the region with a "?location=" request when the region is
 * still unknown. Directories are empty objects whose keys end in "/" and whose content type is
 * application/x-directory. list reads a ListObjectsV2 XML reply.
 */
package net.galnenia.commons.file.rest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AwsRestFileClient extends RestFileClient {
	/**
	 * The field is volatile because initConnection reads it outside the lock and then checks it
	 * again inside.
	 */
	private volatile String region;

	private String bucket;
	private String host;
	private String accessKeyId;
	private String secretAccessKey;
	private String server;
	private String serverPath;
	private boolean unsigned;

	public AwsRestFileClient(String root, String host, String rootPath,
	        String accessKeyId, String secretAccessKey) throws IOException {
		this.accessKeyId = accessKeyId;
		this.secretAccessKey = secretAccessKey;
		this.root = root;

		if (root.endsWith("/")) {
			root = root.substring(0, root.length() - 1);
		}

		if (rootPath != null && rootPath.endsWith("/")) {
			rootPath = rootPath.substring(0, rootPath.length() - 1);
		}

		URL url = new URL(root);
		String tmpHost = url.getHost();
		int port = url.getPort();
		if (port > 0) {
			tmpHost = tmpHost + ":" + port;
		}

		if (StringUtils.isEmpty(host)) {
			host = tmpHost;
		}
		this.host = host;

		// Virtual-host example: "mybucket.s3.us-east-1.amazonaws.com" gives bucket "mybucket",
		// awsHost "s3.us-east-1.amazonaws.com" and region "us-east-1". A host that already starts
		// with "s3." leaves the bucket to the path rule below.
		if (host.contains(".amazonaws.")) {
			// Amazon hosts default to an unsigned payload
			unsigned = true;
			String awsHost = host;
			if (!awsHost.startsWith("s3.")) {
				int index = host.indexOf('.');
				bucket = host.substring(0, index);
				awsHost = host.substring(index + 1);
			}

			if (!awsHost.startsWith("s3.")) {
				throw new IllegalArgumentException("invalid aws s3 host \"" + root + "\"");
			}
			// The region is the text between "s3." and the next dot. A host with no dot after the
			// region makes indexOf return -1, and substring then throws.
			int index = awsHost.indexOf('.', 3);
			region = awsHost.substring(3, index);
		}

		String tmpPath = rootPath;
		if (StringUtils.isEmpty(tmpPath)) {
			tmpPath = url.getPath();
		}
		// Path-style: the bucket is the first path segment. "/photos/a" gives "photos". An empty
		// path leaves the bucket empty, which also skips region discovery.
		if (StringUtils.isEmpty(bucket)) {
			String path = tmpPath;
			int index = path.indexOf('/', 1);
			if (index > 0) {
				path = path.substring(0, index);
			}
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			bucket = path;
		}

		server = url.getProtocol() + "://" + tmpHost;
		if (!StringUtils.isEmpty(rootPath)) {
			String path = url.getPath();
			if (path.endsWith(rootPath)) {
				path = path.substring(0, path.length() - rootPath.length());
				this.serverPath = path;
				if (!StringUtils.isEmpty(path)) {
					server = server + path;
				}
			}
		}
	}

	public boolean isUnsigned() {
		return unsigned;
	}

	public void setUnsigned(boolean unsigned) {
		this.unsigned = unsigned;
	}

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public String getSecretAccessKey() {
		return secretAccessKey;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getBucket() {
		return bucket;
	}

	public HttpURLConnection connect(String uri, String method, Inputable content,
	        String contentType) throws Exception {
		try {
			return super.connect(uri, method, content, contentType);
		}
		catch (FileNotFoundException ex) {
			// A GET with no body, no query and no trailing slash is tried once more with "/"
			// added, to reach a directory marker. Any failure of that retry rethrows the first
			// FileNotFoundException.
			if (content == null && uri.indexOf('?') < 0 && !uri.endsWith("/")) {
				try {
					return this.connect(uri + "/", method, null, contentType);
				}
				catch (Throwable e) {}
			}
			throw ex;
		}
	}

	protected void initConnection(HttpURLConnection connection, URL url, String method,
	        String contentType, Inputable content) throws Exception {
		String queryString = url.getQuery();
		// The check on the query keeps the location request itself from starting another
		// discovery. A null answer is stored as "", so discovery runs at most once unless
		// setRegion(null) is called.
		if (region == null && !StringUtils.isEmpty(bucket)
		        && !"location=".equals(queryString)) {
			// Double-checked lock: only one thread sends the location request, and the others see
			// its result through the volatile field.
			synchronized (this) {
				if (region == null) {
					HttpURLConnection connect = connect0(server + "/" + bucket + "?location=",
					        "GET", null, null);
					Document document = XmlUtils.createDocument(connect.getInputStream());
					String value = XmlUtils.getElementValue(document.getDocumentElement());
					if (value == null) {
						value = "";
					}
					region = value;
				}
			}
		}

		AwsV4Authorization v4 = new AwsV4Authorization();
		v4.setQueryString(queryString);
		v4.setAccessKeyId(accessKeyId);
		v4.setSecretAccessKey(secretAccessKey);

		if (region == null) {
			v4.setRegion("");
		}
		else {
			v4.setRegion(region);
		}

		String uri = url.getPath();
		// The signed URI is the request path relative to server, without the serverPath prefix.
		if (!StringUtils.isEmpty(this.serverPath) && uri.startsWith(this.serverPath)) {
			uri = uri.substring(this.serverPath.length());
		}
		v4.setUri(uri);

		v4.setMethod(method);
		// With no content in unsigned mode, v4 keeps a null content and signs "UNSIGNED-PAYLOAD".
		// Signed mode hashes an empty body instead.
		if (content == null) {
			if (!unsigned) {
				v4.setContent(Inputable.ByteInput.EMPTY);
			}
		}
		else {
			v4.setContent(content);
		}

		v4.addHeader("host", host);
		v4.addHeader("x-amz-content-sha256", v4.getContentHash());
		v4.addHeader("x-amz-date", v4.getDateString());

		// The hash and date sent here are the same values fed into the signature; if they
		// differed, the signed headers would not match the request.
		connection.addRequestProperty("x-amz-content-sha256", v4.getContentHash());
		connection.addRequestProperty("x-amz-date", v4.getDateString());
		connection.addRequestProperty("Authorization", v4.getAuthorization());
	}

	@Override
	protected boolean isDirectory(HttpURLConnection connection) {
		String contentType = connection.getHeaderField("Content-Type");
		return "application/x-directory".equals(contentType);
	}

	/**
	 * Lists the direct children of a directory. "/docs" becomes the prefix "docs/". Contents
	 * entries become files with a leading "/". CommonPrefixes entries become directories, so
	 * "docs/img/" turns into "/docs/img".
	 */
	@Override
	public List<RestFile> list(String path) throws Exception {
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		if (path.startsWith("/")) {
			path = path.substring(1);
		}

		// 转义 prefix
		// connect0: connect would encode the query as part of the path
		HttpURLConnection connection = connect0(root + "?delimiter=/&list-type=2&prefix="
		        + URLEncoder.encode(path, "UTF-8").replace("+", "%20"), "GET",
		        null, null);
		InputStream in = connection.getInputStream();
		Document document;
		try {
			document = XmlUtils.createDocument(in);
		}
		finally {
			IOUtils.close(in);
		}

		List<RestFile> files = new ArrayList<>();
		NodeList childNodes = document.getDocumentElement().getChildNodes();
		int n = childNodes.getLength();
		if (n > 0) {
			// The format matches timestamps such as "...T12:00:00.000Z", read in UTC.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			for (int i = 0; i < n; i++) {
				Node item = childNodes.item(i);
				String nodeName = item.getNodeName();
				if ("Contents".equals(nodeName)) {
					Element element = (Element) item;
					String key = XmlUtils.getElementValue(element, "Key");
					if (!key.startsWith("/")) {
						key = "/" + key;
					}

					Date lastModified = dateFormat.parse(
					        XmlUtils.getElementValue(element, "LastModified"));
					long size = Long.parseLong(XmlUtils.getElementValue(element, "Size"));

					RestFile file = new RestFile();
					file.setLastModified(lastModified);
					file.setLength(size);
					file.setPath(key);
					files.add(file);
				}
				else if ("CommonPrefixes".equals(nodeName)) {
					Element element = (Element) item;
					String prefix = XmlUtils.getElementValue(element, "Prefix");
					if (!prefix.startsWith("/")) {
						prefix = "/" + prefix;
					}
					if (prefix.endsWith("/")) {
						prefix = prefix.substring(0, prefix.length() - 1);
					}
					RestFile file = new RestFile();
					file.setPath(prefix);
					file.setDirectory(true);
					files.add(file);
				}
			}
		}
		return files;
	}

	/**
	 * Creates a zero-length object under the path with "/" added; isDirectory checks for this
	 * content type.
	 */
	@Override
	public void mkdir(String path) throws Exception {
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		uploadFile(path, Inputable.ByteInput.EMPTY, "application/x-directory");
	}

	@Override
	public void mkdirs(String path) throws Exception {
		// "" and "/" stand for the bucket root, so nothing is created for them. Otherwise only the
		// marker for the full path is created, and none for its parents.
		if (path.isEmpty() || path.equals("/")) {
			return;
		}
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		mkdir(path);
	}

	@Override
	public void rmdir(String path) throws Exception {
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		this.delete(path);
	}

	@Override
	public void deleteOrRmdir(String path) throws Exception {
		// A path without a trailing slash might be a file or a directory marker, so both keys are
		// deleted.
		if (path.endsWith("/")) {
			this.delete(path);
		}
		else {
			this.delete(path);
			this.delete(path + "/");
		}
	}
}
