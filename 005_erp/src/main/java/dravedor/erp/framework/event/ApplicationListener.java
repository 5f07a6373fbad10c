/*
 * Listener interface typed by the event class it handles.
 */
package dravedor.erp.framework.event;

/**
 * 应用事件监听，泛型参数为监听的事件类型
 */
public interface ApplicationListener<E extends ApplicationEvent> {
	void onApplicationEvent(E event);
}
