/*
 * Prepares URL-encoded and multipart form requests and binds their parameters to forms and method
 * arguments. For a multipart POST, init reads the body size from Content-Length and can wrap the
 * request for progress tracking. It then creates a file loader, stores it on the context, lets it
 * replace the request and applies the configured file filters. Other requests without a declared
 * encoding either get their parameters re-decoded on Catalina-based request classes or get UTF-8
 * set. fillForm and getParameter read the request returned by init through its parameter map, and
 * getRequestBody exposes the raw body where the content type allows it.
 */
package net.galnenia.arachne.request;

import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import net.galnenia.arachne.PageConfig;
import net.galnenia.arachne.RequestContext;
import net.galnenia.arachne.RequestParser;
import net.galnenia.arachne.fileupload.FileLoader;
import net.galnenia.arachne.fileupload.FileSizeLimitException;
import net.galnenia.arachne.fileupload.FileUploadProgress;
import net.galnenia.arachne.fileupload.ProgressRequest;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.Mime;
import net.galnenia.commons.util.io.WebUtils;

public class DefaultRequestParser implements RequestParser {
	/**
	 * Shared instance. The class has no fields, so one object can serve every request.
	 */
	public static final DefaultRequestParser INSTANCE = new DefaultRequestParser();
	
	protected DefaultRequestParser() {
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.galnenia.arachne.RequestParser#accept(javax.servlet.http.HttpServletRequest, java.lang.String)
	 */
	@Override
	public boolean accept(HttpServletRequest request, String contentType) {
		return Mime.isUrlEncoded(contentType) || Mime.isFormData(contentType);
	}

	/*
	 * (non-Javadoc)
	 * @see net.galnenia.arachne.RequestParser#init(javax.servlet.http.HttpServletRequest, java.lang.String, net.galnenia.arachne.RequestContext)
	 */
	@Override
	public HttpServletRequest init(HttpServletRequest request,String contentType, RequestContext context) throws Exception {
		String method = request.getMethod();
		
		// Only multipart POST bodies go to the file loader; a multipart request with another
		// method falls through to the encoding branch below.
		if (Mime.isFormData(contentType) && "POST".equals(method)) {
			long contentLength = Long.parseLong(request.getHeader("Content-Length"));
			FileUploadProgress info = null;
			// When progress is requested, the total is the whole body length and ProgressRequest
			// reports reads against it; otherwise info stays null and the loader receives null.
			if (context.isRequestProgress()) {
				info = context.getProgressInfo(FileUploadProgress.class);
				info.setTotal(contentLength);
				request = new ProgressRequest(request, info);
			}

			boolean fileSizeLimitExceeded = false;
			long maxFileSize = context.getMaxFileSize();
			// A limit of zero or less means no limit. The whole body length is checked rather than
			// each file, so with a limit of 1048576 a 2000000-byte body is refused even if every
			// file in it is small.
			if (maxFileSize > 0 && contentLength > maxFileSize) {
				fileSizeLimitExceeded = true;
			}
			
			FileLoader fileLoader = createFileLoader();
			context.setFileLoader(fileLoader);
			
			// The loader is created, stored on the context and initialized with the exceeded flag
			// before the exception is thrown, so the context still holds a loader for a refused
			// upload.
			request = fileLoader.init(request, info, fileSizeLimitExceeded);
			if (fileSizeLimitExceeded) {
				throw new FileSizeLimitException(contentLength, maxFileSize);
			}
			
			// Filters are applied after init, in array order; a null or empty array applies none.
			FileFilter[] filters = PageConfig.getFileFilters();
			if (filters != null && filters.length > 0) {
				for(FileFilter filter:filters) {
					fileLoader.filter(filter);
				}
			}
			
		}else if(request.getCharacterEncoding() == null) {
			// This branch changes nothing unless the method is POST, the content type names no
			// charset and the class name also contains "tomcat". Request classes without
			// ".catalina." in their name get UTF-8 set instead.
			if(request.getClass().getName().toLowerCase().contains(".catalina.")) {
				if("POST".equals(method)) {
					String charset = WebUtils.getCharset(contentType);
					if(charset == null && request.getClass().getName().toLowerCase().contains("tomcat")) {
						// Tomcat decodes POST parameters as ISO-8859-1 when no charset is given; re-decode as UTF-8
						request = new HttpServletRequestWrapper(request) {
							@Override
				            public String getParameter(String name) {
								String value = super.getParameter(name);
                                if(!StringUtils.isEmpty(value)) {
                                    try {
                                        // Encoding back to ISO-8859-1 restores the bytes that were
                                        // sent. So "é", sent as UTF-8 bytes C3 A9 and read as the
                                        // two characters "Ã©", becomes "é" again. Null and empty
                                        // values are returned as they are.
                                        value = new String(value.getBytes("ISO-8859-1"),"UTF-8");
                                    } catch (IOException e) {
                                        ExceptionUtils.wrapException(e);
                                    }
                                }
					            return value;
				            }
							
							@Override
							public Map<String, String[]> getParameterMap() {
								// Every value array is re-decoded and its entry copied into a new
								// HashMap, so the map returned is a different instance from the
								// container's.
								Map<String, String[]> parameterMap = super.getParameterMap();
								Map<String, String[]> map = new HashMap<>();
								for(Map.Entry<String, String[]> entry:parameterMap.entrySet()) {
									String[] values = entry.getValue();
									for(int i=0;i<values.length;i++) {
										String value = values[i];
										if(!StringUtils.isEmpty(value)) {
											try {
												values[i] = new String(value.getBytes("ISO-8859-1"),"UTF-8");
											} catch (IOException e) {
												ExceptionUtils.wrapException(e);
											}
										}
									}
									
									map.put(entry.getKey(),entry.getValue());
								}
								
								
					            return map;
				            }
							
							@Override
							public String[] getParameterValues(String name) {
								String[] values = super.getParameterValues(name);
								if(values == null) {
									return null;
								}
				                for(int i=0;i<values.length;i++) {
				                	String value = values[i];
				                    if(!StringUtils.isEmpty(value)) {
				                        try {
				                            values[i] = new String(value.getBytes("ISO-8859-1"),"UTF-8");
				                        } catch (IOException e) {
				                        	ExceptionUtils.wrapException(e);
				                        }
				                    }
                                }
				                return values;
				            }
						};
					}
				}
			}else{
				// The encoding takes effect only if it is set before parameters are first read.
				request.setCharacterEncoding("UTF-8");
			}
		}
		
		
		return request;
	}
	
	protected FileLoader createFileLoader() throws Exception {
		return PageConfig.createFileLoader();
	}

	/*
	 * (non-Javadoc)
	 * @see net.galnenia.arachne.RequestParser#fillForm(java.lang.Object, java.lang.String, javax.servlet.http.HttpServletRequest, net.galnenia.arachne.RequestContext)
	 */
	@Override
	public void fillForm(Object form, String name, HttpServletRequest request, RequestContext context) throws Exception {
		BeanUtils.setExpressionValue(form, request.getParameterMap(), name, context.getConverter());
	}

	@Override
	public Object getParameter(Type type, int index, String name,HttpServletRequest request, RequestContext context, Deque<Type> typeStack) throws Exception{
		// "$" or an empty name addresses the whole body. InputStream and Inputable arguments
		// receive the body directly; every other type is built from all parameters with a null
		// name.
		if("$".equals(name) || "".equals(name)) {
			if(type == InputStream.class) {
				return getRequestBody(request).getInputStream();
			}else if(type == Inputable.class) {
				return getRequestBody(request);
			}
		}
		// The type is pushed only for the duration of the build, so the shared stack is back to
		// its previous depth afterwards. A type variable of the method is taken as the form
		// class binds it.
		typeStack.push(BeanUtils.getRealType(type, typeStack));
		Object value = BeanUtils.createExpressionValue(typeStack, request.getParameterMap(), "$".equals(name) || "".equals(name)?null:name, context.getConverter());
		typeStack.pop();
		return value;
	}

	/* (non-Javadoc)
	 * @see net.galnenia.arachne.RequestParser#containsParameter(java.lang.String, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public boolean containsParameter(String name, HttpServletRequest request) {
		return request.getParameter(name) != null;
	}

	@Override
	public Inputable getRequestBody(HttpServletRequest request) {
		// A URL-encoded body comes back as bytes and gives null when WebUtils returns none. A
		// multipart body gives null, and any other content type is exposed as the request's input
		// stream.
		String contentType = request.getContentType();
		if(Mime.isUrlEncoded(contentType)) {
			byte[] bytes = WebUtils.getRequestContentWithUrlEncoded(request);
			if(bytes != null) {
				return new Inputable.ByteInput(bytes);
			}
		}else if(!Mime.isFormData(contentType)){
			try {
				return new Inputable.StreamInput(request.getInputStream());
			} catch (IOException e) {
                ExceptionUtils.wrapException(e);
            }
		}
		return null;
	}

}
