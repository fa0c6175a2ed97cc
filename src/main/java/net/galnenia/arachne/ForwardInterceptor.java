/*
 * Hooks that ForwardContext calls in array order at page start, before the head closes, and at
 * page end, passing the action flag through.
 */
package net.galnenia.arachne;

public interface ForwardInterceptor {
	public void start(ForwardContext context,boolean action) throws Exception;
	/**
	 * HEAD结束前调用。
	 * @param action
	 * @throws Exception 异常
	 */
	public void endHead(ForwardContext context, boolean action) throws Exception;
	public void end(ForwardContext context,boolean action) throws Exception;
}
