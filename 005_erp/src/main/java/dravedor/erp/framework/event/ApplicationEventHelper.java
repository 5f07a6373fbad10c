/*
 * Static shortcut that looks up the ApplicationEventManager in ObjectContainer on every publish
 * and hands it the event.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.core.ObjectContainer;

public final class ApplicationEventHelper {

	/**
	 * 通过已注册的事件管理器发布事件
	 */
	public static void publishApplicationEvent(ApplicationEvent event) {
		ObjectContainer.getInstance(ApplicationEventManager.class).publishEvent(event);
	}
}
