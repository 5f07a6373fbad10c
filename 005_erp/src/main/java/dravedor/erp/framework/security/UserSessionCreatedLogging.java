/*
 * Listens for session-creation events and writes one line with the session type, ID, user ID and
 * name, data-area property and client info.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.UserSessionCreatedEvent;
import dravedor.erp.framework.logging.Logger;

/**
 * 记录用户会话的创建；服务会话只在调试级别记录
 */
public class UserSessionCreatedLogging implements ApplicationListener<UserSessionCreatedEvent> {
	private static Logger log = Logger.getLogger(UserSessionCreatedLogging.class);

	@Override
	public void onApplicationEvent(UserSessionCreatedEvent event) {
		UserSession session = event.getUserSession();
		String message = String.format("创建%s会话【%s】，用户：%s（%s），数据区：%s，客户端：%s", session.getSessionType(),
				session.getUserSessionId(), session.getUserId(), session.getUserName(),
				session.getProperty(UserSession.DATA_AREA_PROPERTY), event.getClientInfo());
		// Only User sessions log at info; Service, the sole other SessionType, logs at debug.
		if (session.getSessionType() == SessionType.User) {
			log.info(message);
		} else {
			log.debug(message);
		}
	}
}
