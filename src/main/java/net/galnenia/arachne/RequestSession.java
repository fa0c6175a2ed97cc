/*
 * Keeps per-visitor session data in shared caches keyed by a session ID read from a request
 * parameter or a cookie, rather than in the container's HttpSession. getSession resolves the ID
 * and wraps it in a RequestSession that is stored as a request attribute. Each construction may
 * refresh the expiry time and a fresh uuid in the time and uuid caches and in the in-memory
 * sessions map. A job registered in the static block removes expired entries from that map and
 * invalidates only those whose uuid still matches the cache, so an ID registered again later
 * survives. invalidate tells the listeners first, then clears the cached data.
 */
package net.galnenia.arachne;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.cache.Cache;
import net.galnenia.commons.util.BeanProvider;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.Jobs;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.UUID;
import net.galnenia.commons.util.io.WebUtils;

/**
 * 会话
 */
public class RequestSession {

	/**
	 * 属性名
	 */
	public static final String REQUEST_NAME = RequestSession.class.getName();

	/**
	 * The cookie or parameter value; it is the key in sessionCache, uuidCache, timeCache and the
	 * sessions map.
	 */
	private String							sessionId;
	/**
	 * Set only when this instance registered or refreshed the expiry, otherwise null; the expiry
	 * job compares it with uuidCache to tell whether this registration is still the latest one.
	 */
	private String							uuid;		
	/**
	 * Absolute expiry time in epoch milliseconds, not a duration; stays zero when this instance
	 * did not register.
	 */
	private long							timeout;

	/**
	 * Per-session attribute maps, reached through getMap(sessionId) by the static get, set and
	 * remove helpers.
	 */
	static Cache<String, Map<String, Object>>	sessionCache;
	static Cache<String, String>				uuidCache;
	static Cache<String, Long>					timeCache;
	/**
	 * Guarded by synchronizing on the map itself, both here and in the constructor.
	 */
	static final Map<String, RequestSession>	sessions	= new HashMap<String, RequestSession>();

	/**
	 * Replaced with a longer copy on each add and never changed in place, so invalidate can walk a
	 * snapshot without locking.
	 */
	static RequestSessionListener[]				listeners;

	/**
	 * Synchronized on the class so that two concurrent adds cannot lose one another; adding the
	 * same listener twice registers it twice.
	 */
	public static synchronized void addListener(RequestSessionListener listener) {
		if (listeners != null) {
			RequestSessionListener[] arr = new RequestSessionListener[listeners.length + 1];
			System.arraycopy(listeners, 0, arr, 0, listeners.length);
			arr[listeners.length] = listener;
			listeners = arr;
		}
		else {
			listeners = new RequestSessionListener[] { listener };
		}
	}

	static {
		// The three caches are looked up by name from the configured bean provider; failures are
		// passed to ExceptionUtils.wrapException.
		try {
			BeanProvider beanProvider = PageConfig.getBeanProvider();
			sessionCache = beanProvider.get(Cache.class, "arache-session/session");
			uuidCache = beanProvider.get(Cache.class, "arache-session/uuid");
			timeCache = beanProvider.get(Cache.class, "arache-session/time");
		}
		catch (Exception ex) {
			ExceptionUtils.wrapException(ex);
		}

		// Sweep job, registered through Jobs.addJob with a 60 000 ms argument.
		Jobs.addJob(new Runnable() {
			@Override
			public void run() {
				try {
					long now = System.currentTimeMillis();
					List<RequestSession> rm = new ArrayList<RequestSession>();

					// Expired entries are collected under the lock and invalidated after it is
					// released, so listener and cache calls never run while the map is locked.
					synchronized (sessions) {
						Iterator<java.util.Map.Entry<String, RequestSession>> itr = sessions.entrySet().iterator();
						while (itr.hasNext()) {
							java.util.Map.Entry<String, RequestSession> entry = itr.next();
							RequestSession s = entry.getValue();
							if (s.timeout <= now) {
								itr.remove();
								rm.add(s);
							}
						}
					}

					for (RequestSession session : rm) {
						try {
							String uuid = uuidCache.getCache(session.sessionId);
							// A different uuid in the cache means this ID was registered again by
							// another instance, so the session is left alive; session.uuid is
							// non-null here because only registering instances enter the map.
							if (session.uuid.equals(uuid)) {
								session.invalidate();
							}
						}
						catch (Throwable ex) {
							// Caught per session so one failing invalidation does not stop the
							// rest of the batch.
							ExceptionUtils.logException(ex);
						}
					}
				}
				catch (Throwable ex) {
					ExceptionUtils.logException(ex);
				}
			}
		}, 60 * 1000);
	}

	/**
	 * 构造方法
	 * 
	 * @param sessionId
	 *            Session ID
	 */
	RequestSession(String sessionId) {
		// Defaults to registering the expiry, which is how getSession creates sessions.
		this(sessionId, true);
	}

	/**
	 * 构造方法
	 * 
	 * @param sessionId
	 *            Session ID
	 * @param broadcast
	 *            是否登记会话超时信息
	 */
	RequestSession(String sessionId, boolean broadcast) {
		this.sessionId = sessionId;

		// RequestSessionTimeout passes false to get a handle that can only be invalidated, without
		// touching the expiry data.
		if (broadcast) {
			int timeout = PageConfig.getSessionTimeout();
			if (timeout > 0) {
				// Minutes to milliseconds; for example 30 becomes 1 800 000.
				timeout *= 1000 * 60;

				synchronized (sessions) {
					RequestSession old = sessions.get(sessionId);
					long now = System.currentTimeMillis();
					// Registers only when the ID is unknown or less than half the timeout remains.
					// With a 30-minute timeout and 20 minutes left (20 is not below 15) nothing
					// happens and uuid stays null; with 10 minutes left a new uuid and expiry are
					// written. Cache writes therefore happen at most about once per half timeout
					// for each ID.
					if (old == null || old.timeout - now < timeout / 2) {
						uuid = UUID.uuid();

						this.timeout = now + timeout;

						sessions.put(sessionId, this);
					}
				}

				// The cache writes happen outside the lock; uuid is non-null exactly when this
				// instance registered.
				if (uuid != null) {
					timeCache.update(sessionId, this.timeout);
					uuidCache.update(sessionId, uuid);
				}
			}
		}
	}

	/**
	 * 获取 Session
	 * 
	 * @param request
	 *            ServletRequest
	 * @return RequestSession
	 */
	public static RequestSession getSession(HttpServletRequest request) {
		return getSession(request, null, false);
	}

	/**
	 * 获取并自动创建 Session
	 * 
	 * @param request
	 *            ServletRequest
	 * @param response
	 *            ServletResponse
	 * @return RequestSession
	 */
	public static RequestSession getSession(HttpServletRequest request, HttpServletResponse response) {
		return getSession(request, response, true);
	}

	/**
	 * 获取并自动创建 Session
	 * 
	 * @param request
	 *            ServletRequest
	 * @param response
	 *            ServletResponse
	 * @param create
	 *            是否创建 Session
	 * @return RequestSession
	 */
	public static RequestSession getSession(HttpServletRequest request, HttpServletResponse response, boolean create) {
		// Falls back to the response of the current RequestContext; any error here is ignored and
		// the response stays null.
		if (response == null) {
			try {
				RequestContext context = RequestContext.getContext();
				if (context != null) {
					response = context.getResponse();
				}
			}
			catch (Throwable ex) {
			}
		}

		// Memoized per request, so repeated calls return the same instance and the constructor's
		// registration runs once per request.
		RequestSession session = (RequestSession) request.getAttribute(REQUEST_NAME);
		if (session == null) {
			String id = getSessionId(request, response, create);
			// Returns null when no ID is found, for example when there is no cookie and create is
			// false.
			if (!StringUtils.isEmpty(id)) {
				session = new RequestSession(id);
				request.setAttribute(REQUEST_NAME, session);
			}
		}

		return session;
	}

	public static String createSessionId() {
		return UUID.uuid();
	}

	/**
	 * 实际获取 Session ID
	 * 
	 * @param request
	 *            ServletRequest
	 * @param response
	 *            ServletResponse
	 * @param create
	 *            是否创建 Session
	 * @return SessionID
	 */
	private static String getSessionId(HttpServletRequest request, HttpServletResponse response, boolean create) {
		String cookieName = PageConfig.getSessionCookieName();

		// A parameter named "$" + cookie name + "$" (for cookie "sid", the parameter "$sid$")
		// takes precedence over the cookie, and the literal "null" counts as absent; a found value
		// is written back as the cookie when a response is available.
		String id = request.getParameter("$" + cookieName + "$");
		if (!StringUtils.isEmpty(id) && !"null".equals(id)) {
			if (response != null) {
				try {
					WebUtils.setCookie(response, request, cookieName, id, PageConfig.isSessionCookieHttpOnly());
				}
				catch (Throwable ex) {
					SystemConfig.error(ex);
				}
			}
			return id;
		}
		else {
			// A cookie holding the literal "null" is treated as missing.
			id = WebUtils.getCookie(request, cookieName);
			if ("null".equals(id)) {
				id = null;
			}

			// A new ID is created and set as a cookie only when create is true.
			if (create && StringUtils.isEmpty(id)) {
				id = createSessionId();
				WebUtils.setCookie(response, request, cookieName, id, PageConfig.isSessionCookieHttpOnly());
			}
			return id;
		}
	}

	/**
	 * 获取 Session 中数据
	 * 
	 * @param name
	 *            名称
	 * @param sessionId
	 *            Session ID
	 * @return Object
	 */
	@SuppressWarnings("unchecked")
	private static <T> T get(String name, String sessionId) {
		Map<String, Object> map = sessionCache.getMap(sessionId);
		return (T) map.get(name);
	}

	/**
	 * 设置 Session 中数据
	 * 
	 * @param name
	 *            名称
	 * @param sessionId
	 *            Session ID
	 * @param value
	 *            Object
	 */
	private static void set(String name, Object value, String sessionId) {
		Map<String, Object> map = sessionCache.getMap(sessionId);
		map.put(name, value);
	}

	private static void remove(String name, String sessionId) {
		Map<String, Object> map = sessionCache.getMap(sessionId);
		map.remove(name);
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Per-instance read cache of looked-up names, null results included; because the instance
	 * lives for one request, it spares repeated reads of sessionCache within that request.
	 */
	private Map<String, Object>	values;

	/**
	 * 获取 Session 中数据
	 * 
	 * @param name
	 *            名称
	 * @return Object
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String name) {
		// containsKey rather than a null test, so a name already found to be absent is not fetched
		// from sessionCache again.
		if (values != null && values.containsKey(name)) {
			return (T) values.get(name);
		}
		else {
			Object t = get(name, sessionId);
			if (values == null) {
				values = new HashMap<String, Object>();
			}
			values.put(name, t);

			return (T) t;
		}
	}

	/**
	 * 设置 Session 中数据
	 * 
	 * @param name
	 *            名称
	 * @param value
	 *            Object
	 */
	public void set(String name, Object value) {
		// Write-through: the local cache is updated first, then the shared sessionCache.
		if (values == null) {
			values = new HashMap<String, Object>();
		}
		values.put(name, value);

		set(name, value, sessionId);
	}

	public void remove(String name) {
		remove(name, sessionId);
	}

	public void invalidate() {
		// Reads the current array once; listeners added during the loop are not called this time.
		RequestSessionListener[] ls = listeners;
		if (ls != null) {
			for (RequestSessionListener l : ls) {
				// Each listener is isolated, so one throwing does not stop the others or the
				// cleanup below.
				try {
					l.sessionDestroyed(this);
				}
				catch (Throwable ex) {
					ExceptionUtils.logException(ex);
				}
			}
		}
		try {
			// The map is emptied before its entry is removed from the cache.
			sessionCache.getMap(sessionId).clear();
			sessionCache.remove(sessionId);
		}
		catch (Throwable ex) {
			ExceptionUtils.logException(ex);
		}

		// The uuid and time caches are written only when the timeout is positive, so they are
		// cleared only under the same condition; errors here are swallowed.
		int timeout = PageConfig.getSessionTimeout();
		if (timeout > 0) {
			try {
				uuidCache.remove(sessionId);
				timeCache.remove(sessionId);
			}
			catch (Throwable ex) {}
		}
	}
}
