/*
 * Keeps the HTTP request of the current thread in a ThreadLocal. Outside web requests, current
 * returns a shared empty context, so callers never get null from it. setCurrent and clear must
 * bracket each request; both wipe ThreadLocalManager state, so values left on a pooled thread by
 * an earlier request are dropped.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 当前线程处理的HTTP请求。Web请求开始时由{@link #setCurrent}设置，同时把HttpSession中的用户会话绑定到当前线程，
 * 请求结束时由{@link #clear()}清除
 */
public final class HttpContext {
	private static Logger log = Logger.getLogger(HttpContext.class);
	private static final ThreadLocal<HttpContext> contexts = new ThreadLocal<>();
	private static final HttpContext EMPTY = new HttpContext(null);

	private final HttpServletRequest request;

	private HttpContext(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * 当前线程的HTTP上下文，不在Web请求中时请求和会话均为null
	 */
	public static HttpContext current() {
		HttpContext context = contexts.get();
		return context != null ? context : EMPTY;
	}

	/**
	 * 开始处理Web请求：清除线程上之前的状态，设置HTTP上下文，绑定HttpSession中保存的用户会话
	 * （属性{@link ThreadConstants#USER_SESSION}）
	 */
	public static void setCurrent(HttpServletRequest request) {
		// Clearing first means that a missing or unusable user session leaves the thread without
		// any session from an earlier request.
		ThreadLocalManager.clear();
		HttpContext context = new HttpContext(request);
		contexts.set(context);
		HttpSession session = context.getSession();
		Object userSession = session == null ? null : session.getAttribute(ThreadConstants.USER_SESSION);
		if (userSession instanceof UserSession) {
			try {
				((UserSession) userSession).bindToCurrentThread();
			} catch (ERPException e) {
				// A session that fails to bind is only logged; the request goes on without a bound
				// user session.
				log.warn(String.format("HttpSession【%s】中的用户会话不可用", session.getId()), e);
			}
		}
	}

	/**
	 * 请求结束：清除HTTP上下文和线程状态
	 */
	public static void clear() {
		contexts.remove();
		ThreadLocalManager.clear();
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpSession getSession() {
		// Passes false, so reading the session never creates one.
		return request == null ? null : request.getSession(false);
	}
}
