/*
 * On creation, collects the remote address and User-Agent of the current HTTP request, when there
 * is one, and publishes a UserSessionCreatedEvent with them. Session destruction triggers no
 * action.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.UserSessionCreatedEvent;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SessionListenerManagerImpl implements SessionListenerManager {

	@Override
	public void sessionCreated(UserSession session) {
		Map<String, Object> clientInfo = new HashMap<>();
		HttpServletRequest request = HttpContext.current().getRequest();
		// Outside an HTTP request the request is null, and the event carries an empty client-info
		// map.
		if (request != null) {
			clientInfo.put("remoteAddr", request.getRemoteAddr());
			clientInfo.put("userAgent", request.getHeader("User-Agent"));
		}
		ApplicationEventHelper.publishApplicationEvent(new UserSessionCreatedEvent(session, clientInfo));
	}

	@Override
	public void sessionDestroyed(UserSession session) {
	}
}
