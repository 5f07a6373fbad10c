/*
 * Lifecycle contract: initialize starts the web layer and destroy shuts it down.
 */
package dravedor.erp.framework.spring;

/**
 * Web层：Spring MVC和WebSocket
 */
public interface WebManager {
	void initialize();

	void destroy();
}
