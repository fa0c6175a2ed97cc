/*
 * Holds MIME type names and checks Content-Type header values against them, plus a table from file
 * extension to type. Every check trims and lowercases the header value, then asks whether it
 * starts with a given type, so parameters such as a charset still match but the given type must
 * itself be lowercase. The get*ContentType builders hand a type and charset to ContentType, and
 * getContentTypeForExt is the only reader of the table filled by the static block.
 */
package net.galnenia.commons.util.io;

import java.util.HashMap;
import java.util.Map;

/**
 * 互联网 MIME类型 工具类
 */
public final class Mime {
	/**
	 * 工具类方法不允许实例化。
	 */
	private Mime() {
		// 工具类不需要实例化
	}

	/**
	 * 纯文本内容类型。
	 */
	public final static String PLAIN = "text/plain";
	/**
	 * htm、html文件的内容类型。
	 */
	public final static String HTML = "text/html";
	/**
	 * css文件的内容类型。
	 */
	public final static String CSS = "text/css";
	/**
	 * xml文件的内容类型，使用text。
	 */
	public final static String XML_TEXT = "text/xml";
	/**
	 * xml文件的内容类型，使用application。
	 */
	public final static String XML_APP = "application/xml";
	/**
	 * xml文件的内容类型所有可能用到的类型。
	 */
	public static final String[] XML = new String[] { XML_TEXT, XML_APP };
	/**
	 * xml文件的内容类型默认类型，即application/xml。
	 */
	public static final String XML_DEFAULT = XML_APP;
	/**
	 * xhtml文件的内容类型。
	 */
	public final static String XHTML = "application/xhtml+xml";

	/**
	 * js文件的内容类型。
	 */
	public final static String JAVASCRIPT_TEXT = "text/javascript";
	/**
	 * js文件的内容类型。
	 */
	public final static String JAVASCRIPT_APP = "application/javascript";
	/**
	 * js文件的内容类型。
	 */
	public final static String X_JAVASCRIPT_APP = "application/x-javascript";

	/**
	 * js文件的内容类型所有可能用到的类型。
	 */
	public static final String[] JAVASCRIPT = new String[] { JAVASCRIPT_TEXT, JAVASCRIPT_APP, X_JAVASCRIPT_APP };
	/**
	 * js文件的内容类型默认类型，即text/javascript。
	 */
	public static final String JAVASCRIPT_DEFAULT = JAVASCRIPT_TEXT;

	/**
	 * json文件的内容类型。
	 */
	public final static String JSON_TEXT = "text/json";
	/**
	 * json文件的内容类型。
	 */
	public final static String JSON_APP = "application/json";
	/**
	 * json文件的内容类型默认类型，即application/json。
	 */
	public static final String JSON_DEFAULT = JSON_APP;
	/**
	 * json文件的内容类型所有可能用到的类型。
	 */
	public static final String[] JSON = new String[] { JSON_TEXT, JSON_APP };

	/**
	 * jpeg图片的内容类型。
	 */
	public final static String JPEG = "image/jpeg";
	/**
	 * png图片的内容类型。
	 */
	public final static String PNG = "image/png";
	/**
	 * gif图片的内容类型。
	 */
	public final static String GIF = "image/gif";
	/**
	 * tiff图片的内容类型。
	 */
	public final static String TIFF = "image/tiff";

	/**
	 * au音频格式文件的内容类型。
	 */
	public final static String AUDIO = "audio/basic";
	/**
	 * mid、midi、ram音频格式文件的内容类型。
	 */
	public final static String MIDI = "audio/midi";

	/**
	 * mpeg视频文件的内容类型。
	 */
	public final static String MPEG = "video/mpeg";

	/**
	 * 二进制内容的内容类型，一般用于文件下载。
	 */
	public final static String OCTET_STREAM = "application/octet-stream";

	/**
	 * 查询字符串的内容类型，一般用于提交的 form 表单。
	 */
	public final static String URLENCODED = "application/x-www-form-urlencoded";

	/**
	 * 多部件的内容类型，一般用于提交的 form 表单。
	 */
	public final static String FORM_DATA = "multipart/form-data";
	
	/**
	 * 服务器推模式 内容类型的返回数据为数据流。
	 */
	public final static String X_MIXED_REPLACE = "multipart/x-mixed-replace";

	/**
	 * Multipart subtypes with no check of their own; isMultipart accepts all of them by prefix.
	 */
	public final static String MIXED = "multipart/mixed";
	public final static String ALTERNATIVE = "multipart/alternative";
	public final static String RELATED = "multipart/related";
	public final static String REPORT = "multipart/report";

	/**
	 * 基于 web 服务器的事件驱动推模式 内容类型的返回数据为数据流。
	 */
	public final static String EVENT_STREAM = "text/event-stream";

	/**
	 * 发送或访问 MIME 邮件数据
	 */
	public final static String DISPOSITION_NOTIFICATION = "message/disposition-notification";

	/**
	 * 检查指定的内容类型是否属于指定的MIME类型。例如： public boolean
	 * isXml(String contentType){ return isMimeType(contentType, XML); }
	 * 
	 * @param contentType
	 *            从HTTP头获取的内容类型。
	 * @param mimeType
	 *            指定的大类型。
	 * @return 判断结果。
	 */
	public static boolean isMimeType(String contentType, String mimeType) {
		// A missing header never matches.
		if (contentType == null) {
			return false;
		}
		// Only the header value is normalized; a mime type given in upper case never matches, e.g.
		// TEXT/HTML against text/html.
		contentType = contentType.trim().toLowerCase();
		// A prefix test, so text/html; charset=UTF-8 matches text/html.
		return contentType.startsWith(mimeType);
	}

	/**
	 * 组织Content-Type。
	 * 
	 * @param mimeType
	 *            MIME类型。
	 * @param charset
	 *            字符集。
	 * @return 组织好的Content-Type值。
	 * @see ContentType#getContentType(String, String)
	 */
	public static String getContentType(String mimeType, String charset) {
		// Delegates entirely to ContentType; every get*ContentType helper below goes through here.
		return ContentType.getContentType(mimeType, charset);
	}

	/**
	 * 获取指定字符集的HTML文档内容类型。
	 * 
	 * @param charset
	 *            字符集。
	 * @return HTML文档内容类型。
	 */
	public static String getHtmlContentType(String charset) {
		return getContentType(HTML, charset);
	}

	/**
	 * 获取指定字符集的Plain文本类型。
	 * 
	 * @param charset
	 *            字符集。
	 * @return 纯文本内容类型。
	 */
	public static String getPlainTextContentType(String charset) {
		return getContentType(PLAIN, charset);
	}

	/**
	 * 获取指定字符集的XML文件内容类型。
	 * 
	 * @param charset
	 *            字符集。
	 * @return XML文件内容类型。
	 */
	public static String getXmlContentType(String charset) {
		// Uses application/xml, while getContentTypeForExt with xml gives text/xml.
		return getContentType(XML_DEFAULT, charset);
	}

	/**
	 * 获取指定字符集的JavaScript文件类型。
	 * 
	 * @param charset
	 *            字符集。
	 * @return JavaScript文件类型。
	 */
	public static String getJsContentType(String charset) {
		// Uses text/javascript, while the extension table maps js to application/javascript.
		return getContentType(JAVASCRIPT_DEFAULT, charset);
	}

	/**
	 * 获取指定字符集的JSON内容类型。
	 * 
	 * @param charset
	 *            字符集。
	 * @return JSON文件类型
	 */
	public static String getJsonContentType(String charset) {
		// Uses application/json, the type the table also gives json files.
		return getContentType(JSON_DEFAULT, charset);
	}

	/**
	 * 检查指定的内容类型是否属于指定的MIME类型。例如： public boolean
	 * isXml(String contentType){ return isMimeType(contentType, XML); }
	 * 
	 * @param contentType
	 *            从HTTP头获取的内容类型。
	 * @param mimeTypes
	 *            指定的多个大类型。
	 * @return 判断结果。
	 */
	public static boolean isMimeType(String contentType, String... mimeTypes) {
		// Chosen when an array is passed, as isXml does with XML; a single String argument
		// resolves to the two-argument overload instead.
		if (contentType == null) {
			return false;
		}
		contentType = contentType.trim().toLowerCase();
		// Returns true on the first type that prefixes the value; an empty list gives false.
		for (String mimeType : mimeTypes) {
			if (contentType.startsWith(mimeType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查指定的内容类型是否是HTML文件的内容类型。
	 * 
	 * @param contentType
	 *            从HTTP头获取的内容类型。
	 * @return 判断结果
	 */
	public static boolean isHtml(String contentType) {
		return isMimeType(contentType, HTML);
	}

	/**
	 * 检查指定的内容类型是否是Plain文本内容类型
	 * 
	 * @param contentType
	 *            从HTTP头获取的内容类型。
	 * @return 判断结果
	 */
	public static boolean isPlainText(String contentType) {
		return isMimeType(contentType, PLAIN);
	}

	/**
	 * 检查指定的内容类型是否是CSS文件的内容类型。
	 * 
	 * @param contentType
	 *            从HTTP头获取的内容类型。
	 * @return 判断结果
	 */
	public static boolean isCSS(String contentType) {
		return isMimeType(contentType, CSS);
	}

	/**
	 * 检查指定的内容类型是否是XML文件的内容类型。
	 * 
	 * @param contentType
	 *            从HTTP头获取的内容类型。
	 * @return 判断结果。
	 */
	public static boolean isXml(String contentType) {
		// Matches text/xml and application/xml but not application/xhtml+xml or image/svg+xml,
		// which start differently.
		return isMimeType(contentType, XML);
	}

	/**
	 * 检查指定的内容类型是否是XHTML文件的内容类型。
	 * 
	 * @param contentType
	 *            从HTTP头获取的内容类型。
	 * @return 判断结果。
	 */
	public static boolean isXHtml(String contentType) {
		// isHtml rejects this type because it starts with application/.
		return isMimeType(contentType, XHTML);
	}

	/**
	 * 检查指定的内容类型是否是JSON文件的内容类型。
	 * 
	 * @param contentType
	 *            从HTTP头获取的内容类型。
	 * @return 判断结果。
	 */
	public static boolean isJson(String contentType) {
		// A value such as application/ld+json fails, since it does not begin with either JSON
		// type.
		return isMimeType(contentType, JSON);
	}

	/**
	 * 检查指定的内容类型是否是JavaScript文件的内容类型。
	 * 
	 * @param contentType
	 *            从HTTP头获取的内容类型。
	 * @return 判断结果。
	 */
	public static boolean isJavascript(String contentType) {
		// Accepts all three script types; the table's js entry, application/javascript, is one of
		// them.
		return isMimeType(contentType, JAVASCRIPT);
	}

	/**
	 * 检查指定的内容类型是否是图片文件的内容类型。
	 * 
	 * @param contentType
	 *            从HTTP头获取的内容类型。
	 * @return 判断结果。
	 */
	public static boolean isImage(String contentType) {
		// Checks the top-level type only, so image/svg+xml counts as an image but bmp files,
		// mapped to application/x-bmp, do not.
		if (contentType == null) {
			return false;
		}
		contentType = contentType.trim().toLowerCase();
		return contentType.startsWith("image/");
	}

	/**
	 * 检查指定的内容类型是否是音频文件的内容类型。
	 * 
	 * @param contentType
	 *            从HTTP头获取的内容类型。
	 * @return 判断结果。
	 */
	public static boolean isAudio(String contentType) {
		// Any audio/ subtype, including the table's audio/mp3 and audio/webm.
		if (contentType == null) {
			return false;
		}
		contentType = contentType.trim().toLowerCase();
		return contentType.startsWith("audio/");
	}

	/**
	 * 检查指定的内容类型是否是视频文件的内容类型。
	 * 
	 * @param contentType
	 *            从HTTP头获取的内容类型。
	 * @return 判断结果。
	 */
	public static boolean isVideo(String contentType) {
		// Any video/ subtype; the table's ogx and swf entries are application types and fail this
		// test.
		if (contentType == null) {
			return false;
		}
		contentType = contentType.trim().toLowerCase();
		return contentType.startsWith("video/");
	}

	/**
	 * 检查指定的内容类型是否是二进制流文件的内容类型。
	 * 
	 * @param contentType
	 *            从HTTP头获取的内容类型。
	 * @return 判断结果。
	 */
	public static boolean isOctetStream(String contentType) {
		// Also the fallback type of getContentTypeForExt, so an unknown extension yields a type
		// that passes this check.
		return isMimeType(contentType, OCTET_STREAM);
	}

	/**
	 * 检查指定的内容类型是否是 Urlencoded 数据流的内容类型。
	 * 
	 * @param contentType
	 *            从HTTP头获取的内容类型。
	 * @return 判断结果。
	 */
	public static boolean isUrlEncoded(String contentType) {
		// HttpProxyRewriter.copyInputStream uses this to pick how a request body is copied.
		return isMimeType(contentType, URLENCODED);
	}

	/**
	 * 检查指定的内容类型是否是 Form 数据流的内容类型。
	 * 
	 * @param contentType
	 *            从HTTP头获取的内容类型。
	 * @return 判断结果。
	 */
	public static boolean isFormData(String contentType) {
		// Only multipart/form-data; isMultipart covers every multipart subtype.
		return isMimeType(contentType, FORM_DATA);
	}

	/**
	 * 检查指定的内容类型是否是 multipart/数据流的内容类型。
	 * 
	 * @param contentType
	 *            从HTTP头获取的内容类型。
	 * @return 判断结果。
	 */
	public static boolean isMultipart(String contentType) {
		// Covers form-data, mixed-replace and the four subtypes without helpers alike.
		if (contentType == null) {
			return false;
		}
		contentType = contentType.trim().toLowerCase();
		return contentType.startsWith("multipart/");
	}

	/**
	 * 根据文件扩展名获取MIME类型
	 * 
	 * @param extName
	 *            文件扩展名
	 * @return MIME类型。
	 */
	public static String getContentTypeForExt(String extName) {
		// Keys are stored lowercase and without a dot, so PNG finds png but .png falls back to
		// application/octet-stream.
		if (extName != null) {
			extName = extName.toLowerCase();
		}
		// A null extension is looked up as is; HashMap accepts a null key and holds no entry for
		// it, so the fallback applies.
		String contentType = EXT_MIME_MAP.get(extName);
		if (contentType == null) {
			// The literal equals OCTET_STREAM.
			contentType = "application/octet-stream";
		}
		return contentType;
	}

	/**
	 * 扩展名与MIME的对应关系。
	 */
	private static final Map<String, String> EXT_MIME_MAP = new HashMap<String, String>();
	static {
		// 文本文件
		EXT_MIME_MAP.put("txt", Mime.PLAIN);
		// HTML文件
		EXT_MIME_MAP.put("html", Mime.HTML);
		// A new entry must use a lowercase key, since lookups lowercase the extension first;
		// putting an existing key again replaces its type.
		EXT_MIME_MAP.put("htm", Mime.HTML);
		EXT_MIME_MAP.put("htx", Mime.HTML);
		EXT_MIME_MAP.put("xhtml", Mime.XHTML);
		EXT_MIME_MAP.put("htc", "text/x-component");
		// css文件
		EXT_MIME_MAP.put("css", Mime.CSS);
		// JavaScript文件
		EXT_MIME_MAP.put("js", "application/javascript");
		// JSON文档
		EXT_MIME_MAP.put("json", Mime.JSON_APP);
		// XML相关内容类型。
		EXT_MIME_MAP.put("xml", Mime.XML_TEXT);
		// These XML-family extensions all map to text/xml, so isXml accepts them.
		EXT_MIME_MAP.put("dtd", Mime.XML_TEXT);
		// svg maps to image/svg+xml, which isImage accepts and isXml rejects.
		EXT_MIME_MAP.put("svg", "image/svg+xml");
		// xul's type ends in +xml but starts with application/vnd, so isXml rejects it.
		EXT_MIME_MAP.put("xul", "application/vnd.mozilla.xul+xml");
		EXT_MIME_MAP.put("vml", Mime.XML_TEXT);
		EXT_MIME_MAP.put("vxml", Mime.XML_TEXT);
		EXT_MIME_MAP.put("xql", Mime.XML_TEXT);
		EXT_MIME_MAP.put("xsd", Mime.XML_TEXT);
		EXT_MIME_MAP.put("xslt", Mime.XML_TEXT);
		EXT_MIME_MAP.put("xsl", Mime.XML_TEXT);
		// 逗号分隔文件
		EXT_MIME_MAP.put("csv", "text/csv");

		// 图片文件
		EXT_MIME_MAP.put("jpg", Mime.JPEG);
		EXT_MIME_MAP.put("jpeg", Mime.JPEG);
		EXT_MIME_MAP.put("png", Mime.PNG);
		EXT_MIME_MAP.put("gif", Mime.GIF);
		EXT_MIME_MAP.put("tif", Mime.TIFF);
		EXT_MIME_MAP.put("tiff", Mime.TIFF);
		// bmp maps to an application/ type, so isImage returns false for it.
		EXT_MIME_MAP.put("bmp", "application/x-bmp");
		EXT_MIME_MAP.put("ico", "image/x-icon");
		// webp and ico use image/ types, so isImage accepts them.
		EXT_MIME_MAP.put("webp", "image/webp");

		// 音频文件
		EXT_MIME_MAP.put("au", Mime.AUDIO);
		// ram shares audio/midi with mid and midi.
		EXT_MIME_MAP.put("mid", Mime.MIDI);
		EXT_MIME_MAP.put("midi", Mime.MIDI);
		EXT_MIME_MAP.put("ram", Mime.MIDI);
		EXT_MIME_MAP.put("mp3", "audio/mp3");
		EXT_MIME_MAP.put("wav", "audio/wav");
		EXT_MIME_MAP.put("wma", "audio/x-ms-wma");
		EXT_MIME_MAP.put("weba", "audio/webm");
		// oga is audio/ogg while ogv is video/ogg, so isAudio and isVideo tell the two apart.
		EXT_MIME_MAP.put("oga", "audio/ogg");

		// 视频文件
		EXT_MIME_MAP.put("avi", "video/avi");
		EXT_MIME_MAP.put("asf", "video/x-ms-asf");
		EXT_MIME_MAP.put("mpeg", Mime.MPEG);
		// video/mpeg4 begins with video/mpeg, so isMimeType with MPEG also accepts mp4 files.
		EXT_MIME_MAP.put("mp4", "video/mpeg4");
		EXT_MIME_MAP.put("mpg", "video/mpg");
		EXT_MIME_MAP.put("wmv", "video/x-ms-wmv");
		EXT_MIME_MAP.put("webm", "video/webm");
		EXT_MIME_MAP.put("ogv", "video/ogg");
		// ogx is application/ogg, so isVideo rejects it though it sits among the video entries.
		EXT_MIME_MAP.put("ogx", "application/ogg");
		EXT_MIME_MAP.put("3gp", "video/3gpp");
		EXT_MIME_MAP.put("3g2", "video/3gpp2");
		EXT_MIME_MAP.put("swf", "application/x-shockwave-flash");

		// MS Office 文档文件
		EXT_MIME_MAP.put("doc", "application/msword");
		// docx, xlsx and pptx share the types of doc, xls and ppt, so the table cannot tell old
		// and new formats apart.
		EXT_MIME_MAP.put("docx", "application/msword");
		EXT_MIME_MAP.put("dot", "application/msword");
		EXT_MIME_MAP.put("rtf", "application/rtf");
		EXT_MIME_MAP.put("xls", "application/x-xls");
		EXT_MIME_MAP.put("xlsx", "application/x-xls");
		EXT_MIME_MAP.put("ppt", "application/x-ppt");
		EXT_MIME_MAP.put("pptx", "application/x-ppt");
		EXT_MIME_MAP.put("vsd", "application/x-vsd");

		// WPS Office 文档文件
		EXT_MIME_MAP.put("wps", "application/wps");
		EXT_MIME_MAP.put("et", "application/wps-office.et");

		// PDF
		EXT_MIME_MAP.put("pdf", "application/pdf");

		// EPub
		EXT_MIME_MAP.put("epub", "application/epub+zip");

		// 字体文件
		EXT_MIME_MAP.put("ttf", "application/x-font-ttf");
		// Font entries use application/ types, so none counts as image, audio or video.
		EXT_MIME_MAP.put("woff", "application/x-font-woff");

		// 压缩文件
		EXT_MIME_MAP.put("zip", "application/zip");
		EXT_MIME_MAP.put("rar", "application/x-rar-compressed");
		EXT_MIME_MAP.put("tar", "application/x-tar");
		EXT_MIME_MAP.put("bz", "application/x-bzip");
		EXT_MIME_MAP.put("bz2", "application/x-bzip2");
		EXT_MIME_MAP.put("7z", "application/x-7z-compressed");

		// 其它类型
		EXT_MIME_MAP.put("jar", "application/java-archive");
		// mpkg's type ends in +xml, yet isXml rejects it because of its application/vnd prefix.
		EXT_MIME_MAP.put("apk", "application/vnd.android.package-archive");
		EXT_MIME_MAP.put("mpkg", "application/vnd.apple.installer+xml");
		EXT_MIME_MAP.put("sh", "application/x-sh");
		// Extensions not listed here fall back to application/octet-stream in
		// getContentTypeForExt.
		EXT_MIME_MAP.put("ofd", "application/ofd");
	}
}
