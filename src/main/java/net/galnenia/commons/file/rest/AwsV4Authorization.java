/*
 * Collects the parts of one S3 request through setters: method, URI, query, headers, content,
 * credentials and region. getAuthorization then builds the AWS Signature Version 4 header from
 * them. It hashes a canonical request into a string to sign, derives the signing key through a
 * chain of HMACs over date, region, "s3" and "aws4_request", and HMACs the string with that key.
 * The timestamp is fixed in the constructor. The content hash and the parsed query are cached on
 * first use, so later changes to content or query are ignored.
 */
package net.galnenia.commons.file.rest;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import net.galnenia.commons.security.SecurityUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.KeyValue;
import net.galnenia.commons.util.io.Hex;
import net.galnenia.commons.util.io.WebUtils;

/**
 * Builds the AWS Signature Version 4 authorization for S3 requests.
 **/
public class AwsV4Authorization {
	/**
	 * Headers are sorted by name. A TreeSet with this comparator treats a second header with the
	 * same name as a duplicate, so addHeader ignores it.
	 */
	private static Comparator<KeyValue<String>> comparator = Comparator.comparing(KeyValue::getKey);

	private SortedSet<KeyValue<String>> headers = new TreeSet<>(comparator);
	private Inputable content;
	private String accessKeyId;
	private String secretAccessKey;
	private String region;
	private Date time = new Date();
	private String dateString;
	private String method;
	private String uri;
	private String queryString;
	private List<KeyValue<String>> parameters = null;
	private String contentHash;

	public AwsV4Authorization() {
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		// Java returns GMT for a time zone ID it does not recognise, so the stamp is in UTC, as
		// its "Z" suffix states.
		dateFormat.setTimeZone(TimeZone.getTimeZone("0"));
		this.dateString = dateFormat.format(time);
	}

	public String getDateString() {
		return dateString;
	}

	public void setDateString(String dateString) {
		this.dateString = dateString;
	}

	public void addHeader(String name, String value) {
		headers.add(new KeyValue<String>(name, value));
	}

	public void setContent(Inputable content) {
		this.content = content;
	}

	public void setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
	}

	public void setSecretAccessKey(String secretAccessKey) {
		this.secretAccessKey = secretAccessKey;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	/**
	 * Splits the query on "&" and decodes each name and value. A bare name such as "acl" gets the
	 * value "". The list is sorted by name, so "prefix=a%2Fb&delimiter=/" becomes [delimiter=/,
	 * prefix=a/b]. A null query returns null.
	 */
	private List<KeyValue<String>> getParameters() {
		if (this.parameters == null && queryString != null) {
			this.parameters = new ArrayList<>();
			String[] parameters = queryString.split("&");
			for (String param : parameters) {
				String name, value;
				int index = param.indexOf('=');
				if (index > 0) {
					name = param.substring(0, index);
					value = param.substring(index + 1);
				}
				else {
					name = param;
					value = "";
				}
				this.parameters.add(new KeyValue<>(WebUtils.decode(name), WebUtils.decode(value)));
			}
			this.parameters.sort(comparator);
		}
		return this.parameters;
	}

	public String getContentHash() throws Exception {
		if (contentHash == null) {
			if (content == null) {
				contentHash = "UNSIGNED-PAYLOAD";
			}
			else {
				contentHash = hexHash(content.getInputStream());
			}
		}
		return contentHash;
	}

	public void setContentHash(String contentHash) {
		this.contentHash = contentHash;
	}

	private void addSignedHeaders(StringBuilder builder) {
		boolean notFirst = false;
		for (KeyValue<String> header : headers) {
			if (notFirst) {
				builder.append(";");
			}
			else {
				notFirst = true;
			}
			// Gives semicolon-joined lowercase names in sorted order, such as
			// "host;x-amz-content-sha256;x-amz-date". The same text is used in both the canonical
			// request and the header.
			builder.append(header.getKey().toLowerCase());
		}
	}

	public String getAuthorization() throws Exception {
		StringBuilder builder = new StringBuilder();

		// Algorithm
		builder.append("AWS4-HMAC-SHA256 ");

		// Credential
		builder.append("Credential=").append(accessKeyId)
		        .append("/").append(getScope()).append(",");

		// SignedHeaders
		builder.append("SignedHeaders=");
		addSignedHeaders(builder);
		builder.append(",");

		// Signature
		builder.append("Signature=").append(getSignature());

		// The result has the form "AWS4-HMAC-SHA256 Credential=<key
		// id>/<scope>,SignedHeaders=<names>,Signature=<hex>".
		return builder.toString();
	}

	public String getSignature() throws Exception {
		return hex(hmac(getSigningKey(), getStringToSign()));
	}

	public String getStringToSign() throws Exception {
		return "AWS4-HMAC-SHA256\n"
		        + dateString + "\n"
		        + getScope() + "\n"
		        + hexHash(getCanonicalRequest().getBytes(StandardCharsets.UTF_8));
	}

	public String getScope() {
		// The first 8 characters of the stamp are yyyyMMdd, so the scope reads
		// "<yyyyMMdd>/<region>/s3/aws4_request".
		return dateString.substring(0, 8) + "/"
		        + region + "/s3/aws4_request";
	}

	/**
	 * The canonical request is made of these parts, each ending in a newline: the method, the URI,
	 * the sorted query pairs re-encoded after decoding, one "name:value" line per header, a blank
	 * line, and the signed header names. The content hash comes last, with no newline after it.
	 */
	public String getCanonicalRequest() throws Exception {
		StringBuilder builder = new StringBuilder();
		builder.append(method.toUpperCase()).append("\n");
		builder.append(uri).append("\n");

		List<KeyValue<String>> parameters = getParameters();
		// TODO 验证是否转义(防止二次转义)
		if (parameters != null) {
			boolean notFirst = false;
			for (KeyValue<String> parameter : this.parameters) {
				if (notFirst) {
					builder.append("&");
				}
				else {
					notFirst = true;
				}

				builder.append(WebUtils.encode(parameter.getKey()))
				        .append("=")
				        .append(WebUtils.encode(parameter.getValue()));
			}
		}

		builder.append("\n");
		// TODO 验证 value转义
		for (KeyValue<String> header : headers) {
			builder.append(header.getKey().toLowerCase())
			        .append(":")
			        .append(header.getValue().trim())
			        .append("\n");
		}
		builder.append("\n");

		addSignedHeaders(builder);
		builder.append("\n");

		builder.append(getContentHash());

		return builder.toString();
	}

	public byte[] getDateKey() throws Exception {
		// The chain starts with "AWS4" plus the secret. Each later key is the HMAC of the one
		// before it.
		return hmac("AWS4" + secretAccessKey, dateString.substring(0, 8));
	}

	public byte[] getDateRegionKey() throws Exception {
		return hmac(getDateKey(), region);
	}

	public byte[] getDateRegionServiceKey() throws Exception {
		return hmac(getDateRegionKey(), "s3");
	}

	public byte[] getSigningKey() throws Exception {
		return hmac(getDateRegionServiceKey(), "aws4_request");
	}

	public static byte[] hmac(byte[] key, byte[] data) throws Exception {
		return SecurityUtils.hmacSha256(key, data);
	}

	public static byte[] hmac(String key, String data) throws Exception {
		// Both strings are encoded as UTF-8 bytes before the HMAC.
		return hmac(key.getBytes("UTF-8"), data.getBytes("UTF-8"));
	}

	public static byte[] hmac(byte[] key, String data) throws Exception {
		return hmac(key, data.getBytes("UTF-8"));
	}

	public static String hexHash(byte[] data) throws Exception {
		return hex(SecurityUtils.sha256Bytes(data));
	}

	public static String hexHash(InputStream in) throws Exception {
		return hex(SecurityUtils.sha256Bytes(in));
	}

	public static String hex(byte[] data) {
		return Hex.byteArrayToHex(data, false);
	}
}
