/*
 * Implements the current-session lookup against a concurrent map from session id to session,
 * leaving creation and closing to subclasses.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ThreadLocalManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DravedorSession工厂基类：按Dravedor会话标识保存已创建的会话
 */
public abstract class DravedorSessionFactoryImpl implements DravedorSessionFactory {

	protected Map<String, DravedorSession> sessionMap = new ConcurrentHashMap<>();

	/**
	 * Returns the live map itself, so changes made by callers affect later lookups.
	 */
	public Map<String, DravedorSession> getSessionMap() {
		return sessionMap;
	}

	@Override
	public DravedorSession getCurrentDravedorSession() {
		String id = ThreadLocalManager.getDravedorSessionId();
		// Null when the thread has no session id, or when no session is stored for that id.
		return id == null ? null : sessionMap.get(id);
	}
}
