/*
 * Contract for adding a ServerListener that is told when the server starts and stops.
 */
package dravedor.erp.framework.core;

/**
 * 服务器监听管理
 */
public interface ServerListenerManager {
	void addListener(ServerListener listener);
}
