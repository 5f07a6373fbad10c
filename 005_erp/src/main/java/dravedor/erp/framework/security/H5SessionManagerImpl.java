/*
 * Keeps user sessions in a concurrent map inside this process, keyed by session ID, so only this
 * server sees them. Registering a session and removing one notify the SessionListenerManager. A
 * periodic sweep removes each session whose isExpired check passes.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 保存在本机内存中的用户会话
 */
public class H5SessionManagerImpl implements UserSessionManager {
	private static Logger log = Logger.getLogger(H5SessionManagerImpl.class);

	/**
	 * ConcurrentHashMap lets request threads and the timeout sweep use the map at the same time;
	 * it rejects null keys and values.
	 */
	private final Map<String, UserSession> sessions = new ConcurrentHashMap<>();

	@Override
	public UserSession getSession(String userSessionId) {
		// A null ID is answered here because ConcurrentHashMap.get throws on a null key.
		return userSessionId == null ? null : sessions.get(userSessionId);
	}

	@Override
	public void registerNewSession(UserSession session) {
		// putIfAbsent makes the duplicate check and the insert one atomic step, and the listener
		// is notified only after the insert succeeds.
		if (sessions.putIfAbsent(session.getUserSessionId(), session) != null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("用户会话【%s】已存在", session.getUserSessionId()));
		}
		ObjectContainer.getInstance(SessionListenerManager.class).sessionCreated(session);
	}

	@Override
	public void removeSession(UserSession session) {
		// Only the call that actually removed the entry fires sessionDestroyed, so a session
		// removed twice notifies once.
		if (sessions.remove(session.getUserSessionId()) != null) {
			ObjectContainer.getInstance(SessionListenerManager.class).sessionDestroyed(session);
		}
	}

	@Override
	public void removeExpiredSessions(long timeoutMillis) {
		// Removing entries while iterating values is allowed here: the ConcurrentHashMap iterator
		// is weakly consistent and never throws ConcurrentModificationException.
		for (UserSession session : sessions.values()) {
			if (session.isExpired(timeoutMillis)) {
				log.info(String.format("用户会话【%s】超时，用户：%s", session.getUserSessionId(), session.getUserId()));
				removeSession(session);
			}
		}
	}
}
