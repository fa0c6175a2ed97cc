/*
 * REST client that sends the user name and password as plain request headers on every request. It
 * expects a directory listing to be a JSON array of RestFile objects. Directories are zero-length
 * uploads with content type application/x-directory, and isDirectory recognises them by that same
 * type. mkdirs, rmdir and deleteOrRmdir just pass through to mkdir or delete.
 */
package net.galnenia.commons.file.rest;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.json.JsonParser;

public class DefaultRestFileClient extends RestFileClient {
	private String userName;
	private String password;

	public DefaultRestFileClient(String root, String userName, String password) {
		if (root.endsWith("/")) {
			root = root.substring(0, root.length() - 1);
		}
		this.root = root;
		this.userName = userName;
		this.password = password;
	}

	protected void initConnection(HttpURLConnection connection, URL url, String method,
	        String contentType, Inputable content) throws Exception {
		connection.addRequestProperty("user", userName);
		connection.addRequestProperty("password", password);
	}

	@Override
	protected boolean isDirectory(HttpURLConnection connection) {
		String contentType = connection.getHeaderField("Content-Type");
		return "application/x-directory".equals(contentType);
	}

	@SuppressWarnings("unchecked")
	public List<RestFile> list(String path) throws Exception {
		HttpURLConnection connection = connect(path, "GET", null, null);
		InputStream in = connection.getInputStream();
		InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
		JsonParser parser = new JsonParser(reader);
		// The JSON must map onto a list of RestFile beans. The unchecked cast relies on the parser
		// building that list type.
		return (List<RestFile>) parser.parse(BeanUtils.getListType(RestFile.class));
	}

	public void mkdir(String path) throws Exception {
		uploadFile(path, new Inputable.ByteInput(new byte[0]), "application/x-directory");
	}

	/**
	 * Only one entry is created for the full path; no parent entries are made.
	 */
	public void mkdirs(String path) throws Exception {
		mkdir(path);
	}

	public void rmdir(String path) throws Exception {
		delete(path);
	}

	public void deleteOrRmdir(String path) throws Exception {
		delete(path);
	}
}
