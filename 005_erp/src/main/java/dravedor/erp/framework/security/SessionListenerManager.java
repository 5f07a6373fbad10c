/*
 * Callback contract that session managers call after a session is stored and after one is removed.
 */
package dravedor.erp.framework.security;

/**
 * 用户会话监听管理，会话管理在会话创建和移除时通知
 */
public interface SessionListenerManager {
	/**
	 * 会话已创建：发布{@link dravedor.erp.framework.event.UserSessionCreatedEvent}
	 */
	void sessionCreated(UserSession session);

	void sessionDestroyed(UserSession session);
}
