/*
 * Holds a forward target and resolves it on each call. A target without "{" is returned unchanged.
 * A target with braces is split once into tokens, and each {...} part is evaluated as a bean
 * expression with the form as root and a context map that holds the action result under $result.
 */
package net.galnenia.arachne;

import java.util.Collections;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.UtilException;

public class ForwardInfo {
	private String forward;
	/**
	 * Null when the target has no "{", which getTarget uses as its fast path.
	 */
	private StringUtils.StringTokens tokens;
	
	public ForwardInfo(String forward){
		this.forward=forward;
		// Checks for >= 0, so a target containing "{" anywhere, including at the start, is tokenized.
		if(forward.indexOf("{")>=0){
			tokens=StringUtils.createStringTokens(forward, "{","}");
		}
	}
	
	public String getTarget(final Object form,final Object result) throws Exception{
		if(tokens==null){
			return forward;
		}
		final Map<String, Object> context=Collections.singletonMap("$result", result);
		
		// The map claims to contain every key and evaluates a key only when get is called. put
		// throws, so getString can only read from it.
		return tokens.getString(new CollectionUtils.SimpleMap<Object>() {
			@Override
			public boolean isEmpty() {
				return false;
			}
			
			@Override
			public boolean containsKey(Object key) {
				return true;
			}
			@Override
			public Object get(Object key) {
				// A UtilException is handed to ExceptionUtils.wrapException; if that call returns,
				// get yields null.
				try {
					return BeanUtils.eval((String)key, form, context);
				} catch (UtilException e) {
					ExceptionUtils.wrapException(e);
				}
				return null;
			}
			
			@Override
			public Object put(String key, Object value) {
				throw new UnsupportedOperationException("Method not implemented.");
			}
		});
	}
	

}
