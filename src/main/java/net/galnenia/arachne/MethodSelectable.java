/*
 * Supplies options by calling a no-argument method on the form. get invokes the method through
 * BeanUtils with the request's form class and the configured bean provider. If the result is a
 * Collection and the selectable is optimized or has a text or value expression, get converts it
 * with DataConvert.toKeyValueList; any other result is returned as it is.
 */
package net.galnenia.arachne;

import java.lang.reflect.Method;
import java.util.Collection;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;

public class MethodSelectable implements Selectable {
	private Method method;
	private boolean optimized;
	private String textExpression;
	private String valueExpression;
	
	/**
	 * 
	 * @param method form对像中的方法
	 * @param optimized 是否值优化
	 * @param textExpression 文本字段表达式
	 * @param valueExpression 值字段表达式
	 */
	public MethodSelectable(Method method,boolean optimized,String textExpression,String valueExpression){
		// Made accessible before it is stored, so non-public form methods can also be invoked
		// reflectively.
		method.setAccessible(true);
		
		this.method=method;
		this.optimized=optimized;
		this.textExpression=textExpression;
		this.valueExpression=valueExpression;
	}
	
	/**
	 * 
	 * @param method form对像中的方法
	 * @param optimized 是否值优化
	 */
	public MethodSelectable(Method method,boolean optimized){
		this(method, optimized, null, null);
	}
	
	/**
	 * 一般只会调用此构造方法。
	 * @param method form对像中的方法
	 */
	public MethodSelectable(Method method){
		// Defaults to optimized with no expressions, so collection results are still converted by
		// toKeyValueList.
		this(method, true, null, null);
	}

	public Method getMethod() {
		return method;
	}

	public boolean isOptimized() {
		return optimized;
	}

	public String getTextExpression() {
		return textExpression;
	}

	public String getValueExpression() {
		return valueExpression;
	}

	@Override
	public Object get(Object form, String field) throws Exception {
		// (Object[])null passes a null argument array, not an array that holds one null.
		Object result=BeanUtils.invoke(method, form, RequestContext.getContext().getFormClass(), PageConfig.getBeanProvider(), (Object[])null);
		// Example: with the one-argument constructor, a List result is converted, while an array
		// result is returned unchanged because it is not a Collection.
		if((optimized || textExpression !=null || valueExpression !=null) && result instanceof Collection){
			result= DataConvert.toKeyValueList((Collection<?>)result,textExpression,valueExpression);
		}		
		return result;
	}
}
