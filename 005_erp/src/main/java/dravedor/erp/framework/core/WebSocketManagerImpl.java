/*
 * Keeps connections in a copy-on-write set, so duplicates are ignored and readers can iterate
 * while others add or remove.
 */
package dravedor.erp.framework.core;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class WebSocketManagerImpl implements WebSocketManager {
	private final Set<WebSocketModel> webSocketSet = new CopyOnWriteArraySet<>();

	@Override
	public void addWebSocket(WebSocketModel webSocket) {
		webSocketSet.add(webSocket);
	}

	@Override
	public void removeWebSocket(WebSocketModel webSocket) {
		webSocketSet.remove(webSocket);
	}

	@Override
	public Set<WebSocketModel> getWebSocketSet() {
		// Returns a read-only view over the live set, so callers see later changes but cannot
		// modify the set themselves.
		return Collections.unmodifiableSet(webSocketSet);
	}
}
