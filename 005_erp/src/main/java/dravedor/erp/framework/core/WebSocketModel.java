/*
 * Server WebSocket endpoint for logged-in users. On open it records the current user, user session
 * and data area, and registers itself with that data area's WebSocketManager. On close it finds
 * that manager again and unregisters itself. An incoming "HeartBeat" text is echoed back to the
 * sender, and any other text is broadcast to every connection registered in the same data area.
 * Writes to one connection are serialized by locking the endpoint instance.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionPolicy;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint(value = "/websocket_erp", configurator = WebSocketHttpSessionConfigurator.class)
public class WebSocketModel {

	private static Logger log = Logger.getLogger(WebSocketModel.class);

	private Session session;
	private String userId;
	private String userSessionId;
	// 连接所属的数据区：onMessage的线程未必绑定数据区
	private String dataArea;

	public String getUserId() {
		return userId;
	}

	public String getUserSessionId() {
		return userSessionId;
	}

	@OnOpen
	public void onOpen(Session session, EndpointConfig config) {
		WebSocketContextHolder.setEndpointConfig(config);

		UserSession userSession = UserSession.current();
		// Without a current user session nothing is recorded and nothing is registered, so this
		// connection never joins any manager's set.
		if (userSession == null) {
			return;
		}
		this.userId = userSession.getUserId();
		this.userSessionId = userSession.getUserSessionId();
		this.dataArea = DataAreaHelper.getCurrentDataArea();

		this.session = session;
		// Tomcat's blocking-send timeout in milliseconds, which bounds how long a write to a slow
		// client can hold this instance's lock.
		this.session.getUserProperties().put("org.apache.tomcat.websocket.BLOCKING_SEND_TIMEOUT", 5000l);
		DataAreaHelper.getInstance(WebSocketManager.class).addWebSocket(this);

		log.debug("连接open：" + userId + "," + userSessionId);
		log.debug("当前webSocket连接数：" + DataAreaHelper.getInstance(WebSocketManager.class).getWebSocketSet().size());
	}

	@OnClose
	public void onClose() {
		WebSocketManager manager = null;
		// Data areas are scanned in order. When an area was recorded, only the area with that name
		// is tried; otherwise the first area whose container yields a WebSocketManager is used.
		Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
		for (DataArea dataArea : dataAreas) {
			if (this.dataArea != null && !this.dataArea.equals(dataArea.getName())) {
				continue;
			}
			manager = ObjectContainer.getInstance(WebSocketManager.class, dataArea.getName());
			if (manager != null) {
				break;
			}
		}
		if (manager != null) {
			manager.removeWebSocket(this);
			WebSocketContextHolder.setEndpointConfig(null);

			log.debug("连接close：" + userId + "," + userSessionId);
			log.debug("当前webSocket连接数：" + manager.getWebSocketSet().size());
		} else {
			throw new ERPException(ERPExceptionType.WARN, "WebSocketManager null onClose");
		}
	}

	@OnMessage
	public void onMessage(String message, Session session) {
		log.debug("来自客户端的消息:" + message);
		if ("HeartBeat".equals(message)) {
			try {
				// 加锁，此处会出现多线程并发；
				// 如果不修改，BLOCKING_SEND_TIMEOUT参数需要过大
				synchronized (this) {
					// 响应客户端心跳，服务端心跳代码写在这里，检测session是否断开
					session.getBasicRemote().sendText(message);
				}
			} catch (Throwable e) {
				log.warn("响应客户端WebSocket心跳请求异常", e);
			}
		} else {
			// Every connection registered for this endpoint's data area gets the text, the sender
			// included. A failed send to one recipient is logged and the loop goes on.
			Set<WebSocketModel> webSocketSet = ObjectContainer.getInstance(WebSocketManager.class, dataArea).getWebSocketSet();
			for (WebSocketModel item : webSocketSet) {
				try {
					item.sendMessage(message);
				} catch (ERPException e) {
					log.warn("发送WebSocket消息异常", e);
				}
			}
		}
	}

	@OnError
	public void onError(Session session, Throwable error) {
		// Errors whose message contains either client-abort text are dropped. Everything else,
		// including a null error, goes to the service exception policy, wrapped first if it is not
		// an Exception.
		if (error != null && error.getMessage() != null && (error.getMessage().contains("The client aborted the connection.") || error.getMessage().contains("reading data from the APR/native socket"))) {
			// 客户端断开连接，忽略
		} else {
			if (error instanceof Exception) {
				handleException((Exception) error);
			} else {
				// 包装成Exception
				Exception ex = new Exception(error);
				handleException(ex);
			}
		}
	}

	/**
	 * Anything the policy itself throws is swallowed, so error handling never escapes the endpoint
	 * callback.
	 */
	private static void handleException(Exception e) {
		try {
			ExceptionPolicy.handleException(e, ExceptionConstants.SERVICE_EXCEPTION_POLICY);
		} catch (Exception e1) {
			// 处理异常时发生的异常，不做处理！
		}
	}

	/**
	 * This locks the same monitor as the heartbeat echo, so two texts are never written to this
	 * session at once. A closed session is skipped without error, and an IOException is rethrown
	 * as an ERPException.
	 */
	public synchronized void sendMessage(String message) {
		log.debug("发送消息:" + message);
		try {
			if (session.isOpen()) {
				session.getBasicRemote().sendText(message);
			}
		} catch (IOException e) {
			throw new ERPException(e);
		}
	}

}
