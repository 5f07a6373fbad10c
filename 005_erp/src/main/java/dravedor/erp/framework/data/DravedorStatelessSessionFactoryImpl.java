/*
 * Creates DravedorSessions keyed by the id that the current thread holds in ThreadLocalManager,
 * and registers them in the inherited session map. On close it shuts each session's stateless
 * Hibernate session and removes its entry. A blank id or one already in the map is rejected, so
 * each id maps to at most one registered session.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import org.apache.commons.lang.StringUtils;

/*
 * 基于Hibernate的StatelessSession实现的GongqiSession工厂，关闭GongqiSession时同时关闭其StatelessSession。
 */
public class DravedorStatelessSessionFactoryImpl extends DravedorSessionFactoryImpl {

	@Override
	public DravedorSession newDravedorSession() {
		/*
		 * 从ThreadLocal中取系统自动生成的SessionId。
		 */
		String id = (String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
		// isBlank rejects null, empty and whitespace-only ids.
		if (StringUtils.isBlank(id))
			throw new ERPException(ERPExceptionType.ERROR, "Dravedor Session Id为空，无法创建GongqiSession");

		if (getSessionMap().containsKey(id))
			throw new ERPException(ERPExceptionType.WARN, String.format("创建GongqiSession失败，存在重复GongqiSessionId【%s】", id));

		DravedorSession dravedorSession = (DravedorSession) ObjectContainer.newInstance(DravedorSession.class);
		dravedorSession.setId(id);

		/*
		 * 将创建的GongqiSession与当前UserSession关联
		 */
		UserSessionManager userSessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
		// With no UserSessionManager or no current user session, userSessionId stays null.
		if(userSessionManager != null) {
			UserSession userSession = userSessionManager.getCurrentSession();
			if (userSession != null)
				dravedorSession.setUserSessionId(userSession.getUserSessionId());
		}

		getSessionMap().put(id, dravedorSession);

		return dravedorSession;
	}

	@Override
	public void closeDravedorSession(DravedorSession dravedorSession) {
		if (dravedorSession != null) {
			// The stateless session is closed before the map entry is removed; if close throws,
			// the removal is not reached.
			dravedorSession.getStatelessSession(DravedorSession.hibernateSessionKey).close();
			sessionMap.remove(dravedorSession.getId());
		}

	}

}
