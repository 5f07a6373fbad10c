/*
 * During the handshake, copies the HTTP session, and the user session stored in it if there is
 * one, into the endpoint's user properties so they are available once the connection opens.
 */
package dravedor.erp.framework.core;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * WebSocket握手时把HttpSession及其中的用户会话放入连接配置，供{@link WebSocketModel}打开连接时使用
 */
public class WebSocketHttpSessionConfigurator extends ServerEndpointConfig.Configurator {

	@Override
	public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
		HttpSession httpSession = (HttpSession) request.getHttpSession();
		// When there is no HTTP session nothing is added, so the connection's properties hold no
		// user session.
		if (httpSession == null) {
			return;
		}
		config.getUserProperties().put(HttpSession.class.getName(), httpSession);
		Object userSession = httpSession.getAttribute(ThreadConstants.USER_SESSION);
		if (userSession != null) {
			config.getUserProperties().put(ThreadConstants.USER_SESSION, userSession);
		}
	}
}
