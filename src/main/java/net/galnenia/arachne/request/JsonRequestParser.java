/*
 * Turns a JSON request body into values for forms and method arguments. init reads the body into a
 * CacheData, parses it with the content type's charset or UTF-8, and decrypts top-level fields
 * named in the "encrypteds" header. It then wraps the request in a JsonRequest holding either the
 * parsed object or the parsed array. JsonRequest shows the object's fields through the servlet
 * parameter methods, with container parameters taking precedence. fillForm and getParameter unwrap
 * it, bind from the JSON, then apply query-string parameters over the result.
 */
package net.galnenia.arachne.request;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import net.galnenia.arachne.PageConfig;
import net.galnenia.arachne.RequestContext;
import net.galnenia.arachne.RequestParser;
import net.galnenia.arachne.encrypt.PageEncrypt;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.Mime;
import net.galnenia.commons.util.io.WebUtils;
import net.galnenia.commons.util.json.JsonArray;
import net.galnenia.commons.util.json.JsonObject;
import net.galnenia.commons.util.json.JsonParser;

public class JsonRequestParser implements RequestParser{
	public static final JsonRequestParser INSTANCE = new JsonRequestParser();
	
	/**
	 * Each constructor sets only one of jsonObject and jsonArray. For an array body jsonObject is
	 * null, so every parameter method falls back to the wrapped request and array elements never
	 * appear as parameters.
	 */
	protected static class JsonRequest extends HttpServletRequestWrapper{
		private CacheData cacheData;
		/**
		 * parameterMap memoizes per-name conversions, null results included; finalParameterMap is
		 * the merged map built on the first getParameterMap call.
		 */
		private Map<String, String[]> parameterMap;
		private Map<String, String[]> finalParameterMap;
		private Vector<String> parameterNames;
		private JsonObject jsonObject;
		private JsonArray jsonArray;

		private JsonRequest(HttpServletRequest request,CacheData cacheData,JsonObject jsonObject) {
			super(request);
			this.jsonObject = jsonObject;
			this.cacheData = cacheData;
		}

		private JsonRequest(HttpServletRequest request,CacheData cacheData,
                            JsonArray jsonArray) {
			super(request);
			this.jsonArray = jsonArray;
			this.cacheData = cacheData;
		}
		
		private void loadAllParameterFormJson() {
			if(jsonObject != null) {
				for(String name:jsonObject.keySet()) {
					getParameterFromJson(name);
				}
			}
		}
		
		/**
		 * Converts one JSON field to servlet-style values and caches the result. An array gives
		 * one string per element, while an empty array, a nested object or a missing field gives
		 * null; any other value gives a single string. For {"ids":[1,2],"name":"a","sub":{}}, ids
		 * gives two values, name gives ["a"] and sub gives null. Because null is cached too,
		 * containsKey decides a cache hit.
		 */
		private String[] getParameterFromJson(String name) {
			if(jsonObject == null)return null;
			
			if(parameterMap == null) {
				parameterMap = new HashMap<String, String[]>();
			}else if(parameterMap.containsKey(name)) {
				return parameterMap.get(name);
			}
			
			try {
				Object value = jsonObject.get(name);
				String[] values = null;
				if(value != null) {
					if(value instanceof JsonArray) {
						JsonArray array = (JsonArray)value; 
						int n = array.size();
						if(n > 0) {
							values = new String[n];
							for(int i=0;i<n;i++) {
								values[i] = array.getString(i);
							}
						}
					}else if(!(value instanceof JsonObject)) {
						values = new String[] {DataConvert.toString(value)};
					}
				}
				
				parameterMap.put(name, values);
				return values;
			} catch (Throwable e) {
				ExceptionUtils.wrapException(e);
			}
			return null;
		}

		@Override
		public Map<String, String[]> getParameterMap() {
			if(jsonObject == null) {
				return super.getParameterMap();
			}

			// JSON fields go in first and container parameters second, so a name present in both
			// keeps the container's values. The map is built once and reused.
			if(finalParameterMap == null) {
				finalParameterMap = new HashMap<String, String[]>();
				loadAllParameterFormJson();
				if(parameterMap != null) {
					finalParameterMap.putAll(parameterMap);
				}
				finalParameterMap.putAll(super.getParameterMap());
			}
			return finalParameterMap;
		}

		@Override
		public Enumeration<String> getParameterNames() {
			if(jsonObject == null) {
				return super.getParameterNames();
			}
			if(parameterNames == null) {
				parameterNames = new Vector<String>();
			}
			Enumeration<String> enumeration = super.getParameterNames();
			while(enumeration.hasMoreElements()) {
				parameterNames.add(enumeration.nextElement());
			}
			for(String name:jsonObject.keySet()) {
				if(!parameterNames.contains(name)){
					parameterNames.add(name);
				}
			}
			return parameterNames.elements();
		}

		@Override
		public String[] getParameterValues(String name) {
			if(jsonObject == null) {
				return super.getParameterValues(name);
			}
			// A container value wins; the JSON field is consulted only when the container has none
			// under that name.
			String[] values = super.getParameterValues(name);
			if(values == null) {
				values = getParameterFromJson(name);
			}
			return values;
		}

		@Override
		public String getParameter(String name) {
			if(jsonObject == null) {
				return super.getParameter(name);
			}
			String value = super.getParameter(name);
			if(value == null) {
				String[] values = getParameterValues(name);
				if(values != null && values.length>0) {
					value = values[0];
				}
			}
			return value;
		}

		public CacheData getCacheData() {
			return cacheData;
		}
	}
	
	protected JsonRequestParser() {
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.galnenia.arachne.RequestParser#accept(javax.servlet.http.HttpServletRequest, java.lang.String)
	 */
	@Override
	public boolean accept(HttpServletRequest request, String contentType) {
		return Mime.isJson(contentType);
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.galnenia.arachne.RequestParser#init(javax.servlet.http.HttpServletRequest, java.lang.String, net.galnenia.arachne.RequestContext)
	 */
	@Override
	public HttpServletRequest init(HttpServletRequest request, String contentType,
								   RequestContext context) throws Exception {
		// A body of unknown (-1) or zero length is not parsed, and the request is returned
		// unwrapped.
		if(request.getContentLength()>0) {
			String charset = null;
			if(contentType != null)charset = WebUtils.getCharset(contentType);
			if(charset == null)charset = "UTF-8";
			
			InputStream in = request.getInputStream();
			// The body is kept in this CacheData, which getRequestBody later returns. Only the
			// reader over the stream taken from it is closed here.
			CacheData cacheData = new CacheData(in);
			InputStream cachedInput = cacheData.getInputStream();
			InputStreamReader reader = null;
			Object obj = null;
			try {
				reader = new InputStreamReader(cachedInput, charset);
				JsonParser parser = new JsonParser(reader);
				parser.setConfig(PageConfig.getBeanSerializeConfig());
				obj = parser.parse();
			} finally{
				IOUtils.close(reader, cachedInput);
			}
			
			if(obj instanceof JsonObject) {
				JsonObject jsonObject = (JsonObject)obj;
				// top-level fields listed in this header arrive encrypted and are decrypted in place
				String encrypteds = request.getHeader("encrypteds");
				if(!StringUtils.isEmpty(encrypteds)) {
					// Names are comma-separated and used exactly as written. A name containing a
					// dot is skipped, and a value that is not a string is left alone. The
					// decrypted text is escaped and wrapped in double quotes before it is stored
					// back.
					String[] encryptedList = encrypteds.split(",");
					for(String encrypted:encryptedList) {
						if(encrypted.indexOf('.')<0) {
							Object value = jsonObject.get(encrypted);
							if(value instanceof String) {
								jsonObject.set(encrypted, "\""+StringUtils.escapeString(PageEncrypt.decrypt((String)value), false)+"\"");
							}
						}
					}
				}
				
				return new JsonRequest(request, cacheData, jsonObject);
			}else if(obj instanceof JsonArray) {
				return new JsonRequest(request, cacheData, (JsonArray)obj);
			}
		}
		// A parsed value that is neither an object nor an array also leaves the request unwrapped.
		return request;
	}

	/*
	 * (non-Javadoc)
	 * @see net.galnenia.arachne.RequestParser#fillForm(java.lang.Object, java.lang.String, javax.servlet.http.HttpServletRequest, net.galnenia.arachne.RequestContext)
	 */
	@Override
	public void fillForm(Object form, String name, HttpServletRequest request,
						 RequestContext context) throws Exception {
		if(request instanceof JsonRequest) {
			JsonRequest jsonRequest = (JsonRequest)request;
			// After unwrapping, the getParameterMap call below sees only the container's own
			// parameters, not the JSON fields. An empty name or "$" binds the whole object; any
			// other name binds the sub-object under that key, and a missing key binds nothing from
			// JSON.
			request = (HttpServletRequest)jsonRequest.getRequest();
			JsonObject jsonObject = jsonRequest.jsonObject;
			if(jsonObject != null) {
				if(!StringUtils.isEmpty(name) && !"$".equals(name)) {
					jsonObject = jsonObject.getJsonObject(name);
				}
				if(jsonObject != null) {
					jsonObject.toObject(form);
				}
			}
		}
		// Query-string parameters are applied after the JSON copy, so they overwrite fields set
		// from the body.
		if(!StringUtils.isEmpty(request.getQueryString())) {
			BeanUtils.setExpressionValue(form, request.getParameterMap(),name, context.getConverter());
		}
	}

	@Override
	public Object getParameter(Type type, int index, String name,
                               HttpServletRequest request, RequestContext context,
                               Deque<Type> typeStack) throws Exception {
		Object value = null;
		if(request instanceof JsonRequest) {
			JsonRequest jsonRequest = (JsonRequest)request;
			request = (HttpServletRequest)jsonRequest.getRequest();
			// Here the whole body is the argument. Arrays come from jsonArray, and collections are
			// filled element by element, converted to the element type. Inputable and InputStream
			// get the cached body and return at once, skipping the query-string step; other types
			// are converted from jsonObject.
			if("$".equals(name) || "".equals(name)) {
				if(BeanUtils.isArray(type)) {
					if(jsonRequest.jsonArray != null) {
						value = jsonRequest.jsonArray.toArray(type);
					}
				}else {
					Class c = BeanUtils.toClass(type);
					if(Collection.class.isAssignableFrom(c)) {
						if(jsonRequest.jsonArray != null) {
							Type elementType = BeanUtils.getCollectionElementType(type);
							
							int n = jsonRequest.jsonArray.size();
							Collection collection = CollectionUtils.createCollection(type,n);
							
							for(int i=0;i<n;i++) {
								collection.add(jsonRequest.jsonArray.get(i, elementType));
							}
							value = collection;
						}
					}else{
						if(c == Inputable.class) {
							return getRequestBody(jsonRequest);
						}else if(c == InputStream.class) {
							return getRequestBody(jsonRequest).getInputStream();
						}else if(jsonRequest.jsonObject != null){
							value = jsonRequest.jsonObject.toObject(type);
						}
					}
				}
			}else if(jsonRequest.jsonObject != null){
				// On an array body the argument's position picks the element: index 1 of [5,"x"]
				// gives "x" converted to type, and an index past the end leaves null.
				value = jsonRequest.jsonObject.get(name,type);
			}else if(jsonRequest.jsonArray != null && jsonRequest.jsonArray.size()>index){
				value = jsonRequest.jsonArray.get(index, type);
			}
		}
		
		// Query parameters update a value taken from JSON, or create one when there is none. Only
		// "$", not an empty name, is passed on as a null name here.
		if(!StringUtils.isEmpty(request.getQueryString())) {
			typeStack.push(type);
			if(value != null) {
				BeanUtils.setExpressionValue(value,typeStack, request.getParameterMap(),name, context.getConverter());
			}else{
				value = BeanUtils.createExpressionValue(typeStack, request.getParameterMap(),"$".equals(name)?null:name, context.getConverter());
			}
			typeStack.pop();
		}
		return value;
	}
	
	@Override
	public boolean containsParameter(String name,HttpServletRequest request) {
		JsonRequest jsonRequest = null;
		if(request instanceof JsonRequest) {
			jsonRequest = (JsonRequest)request;
			request = (HttpServletRequest)jsonRequest.getRequest();
		}
		// JSON keys count only for object bodies; for an array body only container parameters are
		// checked.
		return request.getParameter(name) != null || (jsonRequest != null && jsonRequest.jsonObject != null && jsonRequest.jsonObject.contains(name));
	}

	@Override
	public Inputable getRequestBody(HttpServletRequest request) {
		// Only a JsonRequest carries a cached body, so a request left unwrapped by init gives
		// null.
		if(request instanceof JsonRequest) {
			return ((JsonRequest)request).getCacheData();
		}
		return null;
	}
}
