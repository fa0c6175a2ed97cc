/*
 * Declares the outcome of a rewrite as an action that later acts on a request and response and may
 * throw servlet or I/O errors.
 */
package net.galnenia.arachne.urlrewrite;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface UrlRewriterResult {
	void process(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException;
}
