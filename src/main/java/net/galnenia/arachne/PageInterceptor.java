package net.galnenia.arachne;

/**
 * Hook around page method calls. before and catchHandle can cut the call short or replace its
 * result.
 */
public interface PageInterceptor {
	/**
	 * 拦截器作用域
	 */
	boolean accept(RequestContext requestContext);
	/**
	 * return null->pass
	 * return other->error
	 */
	Object before(RequestContext requestContext)throws Exception;
	/**
	 * return null->pass
	 * return other->replace result
	 */
	Object after(RequestContext requestContext,Object result)throws Exception;
	/**
	 * return null->error
	 * return other->repalce result
	 */
	Object catchHandle(RequestContext requestContext,Throwable e);
	/**
	 * Runs after the call whether it succeeded or failed.
	 */
	void finallyHandle(RequestContext requestContext);
	void logResult(RequestContext requestContext,Object result);
	
}
