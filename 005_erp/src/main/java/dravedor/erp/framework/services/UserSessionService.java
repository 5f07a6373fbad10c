/*
 * Client-facing contract with three operations: list the data areas, log in to one of them to
 * create a session, and fetch the caller's current session.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.security.UserSession;

import java.util.List;

/**
 * 客户端的登录和会话服务。login和getDataAreas在没有用户会话时也可调用
 * （见{@link dravedor.erp.framework.core.CommandType}）
 */
public interface UserSessionService {
	/**
	 * 可登录的数据区
	 */
	List<String> getDataAreas();

	/**
	 * 在数据区中登录，创建用户会话；数据区必须是最后一个参数。新会话带属性{@link UserSession#DATA_AREA_PROPERTY}，
	 * 登记到数据区的{@link dravedor.erp.framework.security.UserSessionManager}，并保存在HttpSession的属性
	 * {@link dravedor.erp.framework.core.ThreadConstants#USER_SESSION}中，供之后的请求和WebSocket使用
	 */
	UserSession login(String userId, String password, String dataArea);

	UserSession getCurrentUserSession();
}
