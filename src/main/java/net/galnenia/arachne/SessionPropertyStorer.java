/*
 * Saves and loads properties as attributes of the HttpSession of the current RequestContext.
 * Saving null removes the attribute. load returns null when there is no session, and its cast is
 * unchecked, so the target class is not verified here.
 */
package net.galnenia.arachne;

import javax.servlet.http.HttpSession;

public class SessionPropertyStorer implements PropertyStorer {

	public static final String NAME = "session";
	
	@Override
	public void save(String name, Object value) {
		if (value == null) {
			RequestContext.getContext().getSession().removeAttribute(name);
		}
		else {
			RequestContext.getContext().getSession().setAttribute(name, value);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T load(String name, Class<T> target) throws Exception {
		HttpSession session = RequestContext.getContext().getSession();
		return session == null ? null : (T) session.getAttribute(name);
	}

}
