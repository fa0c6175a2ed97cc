/*
 * Defines how an upload is parsed and queried: init reads the request and returns a request that
 * exposes the parameters, then files are looked up, filtered and finally released with clear.
 */
package net.galnenia.arachne.fileupload;

import java.io.FileFilter;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.galnenia.commons.util.InputFile;

public interface FileLoader {

	/**
	 * The returned request takes the place of the original one so that form parameters can be read
	 * from it.
	 */
	public HttpServletRequest init(HttpServletRequest request, FileUploadProgress info, boolean fileSizeLimitExceeded) throws Exception ;

	public int getFileCount(String fieldName);
	public InputFile getFile(String fieldName, int index);
	public InputFile getFile(String fieldName);
	public InputFile[] getFiles(String fieldName);
	public void filter(FileFilter filter) throws Exception;
	public void clear();
	public Set<String> getFileFields();
}
