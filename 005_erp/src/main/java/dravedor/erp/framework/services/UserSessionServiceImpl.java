/*
 * Implements data area listing, login and current-session lookup, and leaves password checking to
 * subclasses through signIn. login authenticates, builds a session with a random UUID id and the
 * user id as user name, and registers it with that data area's UserSessionManager. It then binds
 * the session to the current thread and, when an HTTP request is present, stores it in a freshly
 * created HTTP session.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 登录和会话服务。用户认证不在框架中：由登录服务的实现（对象容器扩展）提供{@link #signIn}
 */
public abstract class UserSessionServiceImpl implements UserSessionService {

	@Override
	public List<String> getDataAreas() {
		List<String> names = new ArrayList<>();
		for (DataArea dataArea : ObjectContainer.getInstance(DataAreaManager.class).getDataAreas()) {
			names.add(dataArea.getName());
		}
		return names;
	}

	@Override
	public UserSession login(String userId, String password, String dataArea) {
		ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataArea);
		// If signIn throws, no session is created, registered or bound.
		List<String> userGroups = signIn(userId, password, dataArea);
		UserSession session = new UserSession(SessionType.User, UUID.randomUUID().toString(), userId);
		session.setUserName(userId);
		session.setUserGroups(userGroups);
		session.setProperty(UserSession.DATA_AREA_PROPERTY, dataArea);
		ObjectContainer.getInstance(UserSessionManager.class, dataArea).registerNewSession(session);
		session.bindToCurrentThread();
		HttpServletRequest request = HttpContext.current().getRequest();
		if (request != null) {
			// Invalidating the old HTTP session before creating a new one gives the logged-in user
			// a new HTTP session. Without a request, the session lives only on the thread.
			HttpSession oldSession = request.getSession(false);
			if (oldSession != null) {
				oldSession.invalidate();
			}
			request.getSession(true).setAttribute(ThreadConstants.USER_SESSION, session);
		}
		return session;
	}

	@Override
	public UserSession getCurrentUserSession() {
		return UserSession.current();
	}

	/**
	 * 认证用户
	 *
	 * @return 用户所属的用户组
	 * @throws dravedor.erp.framework.exception.LoginFailException 用户不存在或密码错误
	 */
	protected abstract List<String> signIn(String userId, String password, String dataArea);
}
