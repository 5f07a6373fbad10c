package dravedor.erp.framework.event;

/**
 * Listener registry; publishEvent hands an event to every registered listener whose declared event
 * type accepts it.
 */
public interface ApplicationEventManager {
	/**
	 * 添加事件监听
	 * @param listener
	 */
	public void addApplicationListener(ApplicationListener<?> listener);

	/**
	 * 移除事件监听
	 * @param listener
	 */
	public void removeApplicationListener(ApplicationListener<?> listener);

	/**
	 * 移除指定类加载器下面所有加载的事件监听器
	 * @param classLoader
	 */
	public void removeApplicationListeners(ClassLoader classLoader);

	/**
	 * 发布事件
	 * @param event
	 */
	public void publishEvent(ApplicationEvent event);
}
