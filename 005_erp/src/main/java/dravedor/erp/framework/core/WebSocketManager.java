/*
 * Contract for tracking the set of open WebSocket connections: adding, removing and reading them.
 */
package dravedor.erp.framework.core;

import java.util.Set;

/**
 * 数据区的WebSocket连接
 */
public interface WebSocketManager {
	void addWebSocket(WebSocketModel webSocket);

	void removeWebSocket(WebSocketModel webSocket);

	Set<WebSocketModel> getWebSocketSet();
}
