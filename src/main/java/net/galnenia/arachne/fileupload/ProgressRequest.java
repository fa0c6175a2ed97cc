/*
 * Wraps a servlet request so its body stream is a ProgressInputStream, which lets
 * FileUploadProgress follow the bytes as a parser reads them.
 */
package net.galnenia.arachne.fileupload;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ProgressRequest extends HttpServletRequestWrapper {
	private HttpServletRequest request;
	private FileUploadProgress info;
	public ProgressRequest(HttpServletRequest request, FileUploadProgress info) {
		super(request);
		this.request = request;
		this.info = info;
	}
	@Override
	public ServletInputStream getInputStream() throws IOException {
		// Each call wraps the underlying stream again in a new ProgressInputStream bound to the
		// same progress object.
		return new ProgressInputStream(request.getInputStream(), info);
	}
	@Override
	public HttpServletRequest getRequest() {
		return request;
	}
}
