package dravedor.erp.framework.security;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.UserSessionCreatedEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

public class SessionListenerManagerImpl implements SessionListenerManager {
	private final List<SessionListener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void addListener(SessionListener listener) {
		listeners.add(listener);
	}

	@Override
	public void sessionCreated(UserSession session) {
		for (SessionListener listener : listeners) {
			listener.sessionCreated(session);
		}
		Map<String, Object> clientInfo = new HashMap<>();
		HttpServletRequest request = HttpContext.current().getRequest();
		if (request != null) {
			clientInfo.put("remoteAddr", request.getRemoteAddr());
			clientInfo.put("userAgent", request.getHeader("User-Agent"));
		}
		ApplicationEventHelper.publishApplicationEvent(new UserSessionCreatedEvent(session, clientInfo));
	}

	@Override
	public void sessionDestroyed(UserSession session) {
		for (SessionListener listener : listeners) {
			listener.sessionDestroyed(session);
		}
	}
}
