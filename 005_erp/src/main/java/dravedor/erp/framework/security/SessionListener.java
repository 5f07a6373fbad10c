package dravedor.erp.framework.security;

/**
 * 用户会话创建和移除的监听
 */
public interface SessionListener {
	void sessionCreated(UserSession session);

	void sessionDestroyed(UserSession session);
}
