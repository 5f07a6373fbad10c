/*
 * Bridges application events to ServerListener callbacks. The constructor subscribes to the server
 * started and stopped events, and each event runs the matching method on every listener added so
 * far, in the order they were added.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.ServerStartedEvent;
import dravedor.erp.framework.event.ServerStoppedEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 在服务器启动事件中通知serverStarted，在服务器停止事件中通知serverStopping
 */
public class ServerListenerManagerImpl implements ServerListenerManager {
	/**
	 * A copy-on-write list, so a listener can be added during dispatch without disturbing the
	 * iteration already running.
	 */
	private final List<ServerListener> listeners = new CopyOnWriteArrayList<>();

	public ServerListenerManagerImpl() {
		// The ApplicationEventManager must be registered in ObjectContainer before this class is
		// constructed, or getInstance throws.
		ApplicationEventManager eventManager = ObjectContainer.getInstance(ApplicationEventManager.class);
		eventManager.addApplicationListener(new ApplicationListener<ServerStartedEvent>() {
			@Override
			public void onApplicationEvent(ServerStartedEvent event) {
				listeners.forEach(ServerListener::serverStarted);
			}
		});
		eventManager.addApplicationListener(new ApplicationListener<ServerStoppedEvent>() {
			@Override
			public void onApplicationEvent(ServerStoppedEvent event) {
				listeners.forEach(ServerListener::serverStopping);
			}
		});
	}

	@Override
	public void addListener(ServerListener listener) {
		listeners.add(listener);
	}
}
