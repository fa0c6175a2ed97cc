/*
 * Receives RequestSession.invalidate's call before the session data is cleared; its exceptions are
 * logged.
 */
package net.galnenia.arachne;

/**
 * Session事件处理
 */
public interface RequestSessionListener {
	
	void sessionDestroyed(RequestSession session) throws Exception;

}
