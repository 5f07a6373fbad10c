/*
 * Binds a WebSocket endpoint configuration to the current thread through ThreadLocalManager, or
 * removes the binding when given null.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.security.UserSession;

import javax.websocket.EndpointConfig;

/**
 * 当前线程处理的WebSocket连接配置。设置时清除线程上之前的状态，并绑定握手时保存的用户会话
 * （属性{@link ThreadConstants#USER_SESSION}）
 */
public final class WebSocketContextHolder {

	public static void setEndpointConfig(EndpointConfig config) {
		if (config == null) {
			ThreadLocalManager.removeProperty(ThreadConstants.WEB_SOCKET_CONTEXT);
			return;
		}
		// Clears all thread-local state first, so values left on a pooled thread by an earlier
		// connection do not leak into this one.
		ThreadLocalManager.clear();
		ThreadLocalManager.setProperty(ThreadConstants.WEB_SOCKET_CONTEXT, config);
		Object userSession = config.getUserProperties().get(ThreadConstants.USER_SESSION);
		if (userSession instanceof UserSession) {
			((UserSession) userSession).bindToCurrentThread();
		}
	}
}
