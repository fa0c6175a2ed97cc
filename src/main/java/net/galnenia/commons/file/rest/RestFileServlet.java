/*
 * Serves a per-account directory tree over HTTP: GET returns a file's bytes or a JSON listing of a
 * directory, HEAD reports metadata, PUT writes a file or creates directories, and DELETE removes
 * an entry. init reads the URI prefix and the accounts once. Each request then passes through
 * getPath, which strips the prefix, and getFile, which matches the "user" and "password" headers
 * against the accounts and resolves the path under that account's root. The users list is filled
 * only in init and only read afterwards.
 */
package net.galnenia.commons.file.rest;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.Mime;
import net.galnenia.commons.util.io.WebFileDownload;
import net.galnenia.commons.util.io.WebUtils;
import net.galnenia.commons.util.json.JsonSerializer;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Element;

public class RestFileServlet extends HttpServlet {
	
	private static final long serialVersionUID = -5401023728224692575L;
	
	/**
	 * One configured account; root is stored without a trailing slash, so appending a request
	 * path, which starts with "/", gives a single separator.
	 */
	private static class User implements Serializable {
		
		private static final long serialVersionUID = 102237702255812744L;
		
		private String userName;
		
		private String password;
		
		private String root;
	}
	
	private List<User> users = new ArrayList<User>();
	
	/**
	 * Servlet URI prefix ending in "/", which getPath uses to recognise and strip the mapped part
	 * of the request URI.
	 */
	private String prefix;
	
	/**
	 * A failure while reading the prefix or the config is only logged or printed, so the servlet
	 * still starts and keeps any accounts added before the failure.
	 */
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		
		try
		{
			this.prefix = WebUtils.getServeltURIPrefix(servletConfig) + "/";
		}
		catch (Exception ex)
		{
			ExceptionUtils.logException(ex);
		}
		
		ServletContext context = servletConfig.getServletContext();
		
		String root = context.getRealPath("/WEB-INF");
		String path = servletConfig.getInitParameter("config");
		
		if (StringUtils.isEmpty(path))
			path = "restfile.xml";
		
		try
		{
			new XmlLoader(root, path, -1L) {
				
				// Builds one account from the element's userName, password and root values; an
				// entry missing any of them is skipped without error, and a trailing "/" on root
				// is trimmed, e.g. "/srv/files/" becomes "/srv/files".
				public void loadUser(Element element) throws Exception {
					String userName = XmlUtils.getElementValue(element, "userName");
					String password = XmlUtils.getElementValue(element, "password");
					String root = XmlUtils.getElementValue(element, "root");
					
					if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(root))
						return;
					
					if (root.endsWith("/"))
						root = root.substring(0, root.length() - 1);
					
					User user = new User();
					
					user.userName = userName;
					user.password = password;
					user.root = root;
					
					users.add(user);
				}
				
			}.load();
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only the first account with the header's name is checked: a wrong password returns null at
	 * once instead of trying later entries with the same name. A null result makes getFile answer
	 * 401.
	 */
	private String check(HttpServletRequest request) {
		String userName = request.getHeader("user");
		
		if (StringUtils.isEmpty(userName))
			return null;
		
		String password = request.getHeader("password");
		
		if (StringUtils.isEmpty(password))
			return null;
		
		for (User user : users)
		{
			if (userName.equals(user.userName))
			{
				if (password.equals(user.password))
					return user.root;
				
				return null;
			}
		}
		
		return null;
	}
	
	private String getPath(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String uri = request.getRequestURI();
		
		if (!uri.startsWith(this.prefix))
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}
		
		// Cutting at length - 1 keeps the prefix's final "/", so prefix "/app/files/" and URI
		// "/app/files/docs/a.txt" give "/docs/a.txt", which is then passed to WebUtils.decode.
		return WebUtils.decode(uri.substring(this.prefix.length() - 1));
	}
	
	private File getFile(HttpServletRequest request, HttpServletResponse response, String path) throws IOException {
		String root = check(request);
		
		if (StringUtils.isEmpty(root))
		{
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return null;
		}
		
		// With root "/srv/files", a path "/docs/a.txt" resolves to "/srv/files/docs/a.txt", while
		// "/../etc" normalizes to "/etc", falls outside the root in the check below and gets 403.
		File file = new File(root + path);
		
		// keep the resolved file inside the user's root
		if (!file.getAbsoluteFile().toPath().normalize().startsWith(new File(root).getAbsoluteFile().toPath().normalize()))
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return null;
		}
		
		return file;
	}
	
	private File getFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = getPath(request, response);
		
		if (path == null)
			return null;
		
		return getFile(request, response, path);
	}
	
	private void head(File file, HttpServletResponse response) throws IOException {
		if (file.exists())
		{
			if (file.isFile())
			{
				response.setDateHeader("Last-Modified", file.lastModified());
				response.setHeader("Content-Length", Long.toString(file.length()));
				response.setHeader("Content-Type", Mime.getContentTypeForExt(IOUtils.getExtName(file.getName())));
			}
			else
			{
				response.setHeader("Content-Type", "application/x-directory");
			}
		}
		else
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
	
	/**
	 * The prefix is checked before the credentials, so a URI outside the prefix gets 404 even
	 * without headers; regular files go to WebFileDownload and directories are listed as JSON.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = getPath(request, response);
		
		if (path == null)
			return;
		
		File file = getFile(request, response, path);
		
		if (file == null)
			return;
		
		if (!file.exists())
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		else if (file.isFile())
		{
			WebFileDownload download = new WebFileDownload();
			
			download.init(request, response);
			download.download(file);
		}
		else
		{
			response.setHeader("Content-Type", "application/x-directory");
			
			File[] files = file.listFiles();
			List<RestFile> restFiles = new ArrayList<RestFile>();
			
			if (files != null)
			{
				// Each listed path is the request path plus the entry name, so GET "/docs" with a
				// child "a.txt" lists "/docs/a.txt"; a request for "/docs/" gives the same path.
				// If listFiles returns null, an empty list is serialized.
				if (!path.endsWith("/"))
					path = path + "/";
				
				for (File subFile : files)
				{
					RestFile restFile = new RestFile();
					
					restFile.setDirectory(subFile.isDirectory());
					
					if (subFile.isDirectory())
						restFile.setContentType("application/x-directory");
					else
						restFile.setContentType(Mime.getContentTypeForExt(IOUtils.getExtName(subFile.getName())));
					
					restFile.setLength(subFile.length());
					restFile.setLastModified(new Date(subFile.lastModified()));
					restFile.setPath(path + subFile.getName());
					
					restFiles.add(restFile);
				}
			}
			
			try
			{
				String json = new JsonSerializer().serialize(restFiles).toString();
				response.setContentType(Mime.getJsonContentType("UTF-8"));
				
				ServletOutputStream out = response.getOutputStream();
				
				out.write(json.getBytes("UTF-8"));
				out.flush();
			}
			catch (IOException ex)
			{
				ExceptionUtils.logException(ex);
				throw ex;
			}
			catch (Exception ex)
			{
				ExceptionUtils.logException(ex);
				ExceptionUtils.handleException(ex);
			}
		}
	}
	
	@Override
	protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		File file = getFile(request, response);
		
		if (file == null)
			return;
		
		head(file, response);
	}
	
	/**
	 * Content-Type application/x-directory creates the directory with any missing parents and does
	 * nothing if the path exists; any other PUT streams the body into the file, and an existing
	 * directory at that path gets 403.
	 */
	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		File file = getFile(request, response);
		
		if (file == null)
			return;
		
		if ("application/x-directory".equals(request.getContentType()))
		{
			if (!file.exists() && !file.mkdirs())
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
		else
		{
			if (file.isDirectory())
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
			else
			{
				try
				{
					IOUtils.streamToFile(request.getInputStream(), file);
				}
				catch (IOException ex)
				{
					ExceptionUtils.logException(ex);
					throw ex;
				}
			}
		}
	}
	
	/**
	 * A missing path is treated as already deleted; 403 is sent only when File.delete fails, e.g.
	 * on a non-empty directory.
	 */
	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		File file = getFile(request, response);
		
		if (file == null)
			return;
		
		if (file.exists() && !file.delete())
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
}
