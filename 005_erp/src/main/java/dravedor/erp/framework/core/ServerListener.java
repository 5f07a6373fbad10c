/*
 * Callback contract for code that must act once the server has started and again as it begins
 * stopping.
 */
package dravedor.erp.framework.core;

/**
 * 服务器启动和停止的监听
 */
public interface ServerListener {
	void serverStarted();

	void serverStopping();
}
