/*
 * Contract for a per-data-area session store, plus two shared helpers. getCurrentSession resolves
 * the session ID stored on the current thread through the implementing store. getSessionTimeout
 * converts the web application's session-timeout setting into milliseconds.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServletContextManager;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;

import javax.servlet.ServletContext;

/**
 * 数据区的用户会话管理，每个数据区一个实例
 */
public interface UserSessionManager {
	/**
	 * @return 指定标识的会话，不存在时为null
	 */
	UserSession getSession(String userSessionId);

	void registerNewSession(UserSession session);

	void removeSession(UserSession session);

	/**
	 * 移除超时的用户会话
	 */
	void removeExpiredSessions(long timeoutMillis);

	/**
	 * 当前线程会话标识（{@link ThreadConstants#USER_SESSION_ID}）对应的会话，没有时为null
	 */
	default UserSession getCurrentSession() {
		String userSessionId = (String) ThreadLocalManager.getProperty(ThreadConstants.USER_SESSION_ID);
		// Returns null without querying the store when the thread carries no session ID.
		return userSessionId == null ? null : getSession(userSessionId);
	}

	/**
	 * 会话超时时间（毫秒）：取Web应用的会话超时设置，未设置时为30分钟
	 */
	static long getSessionTimeout() {
		ServletContext servletContext = ObjectContainer.getInstance(ServletContextManager.class).getServletContext();
		int minutes = servletContext == null ? 0 : servletContext.getSessionTimeout();
		// Zero or negative minutes, or a missing servlet context, fall back to 30. The long
		// literal keeps 30 * 60000 = 1800000 in long arithmetic.
		return (minutes > 0 ? minutes : 30) * 60000L;
	}
}
