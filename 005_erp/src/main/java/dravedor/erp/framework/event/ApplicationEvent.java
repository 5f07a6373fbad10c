/*
 * Base event carrying an optional source object; isAsync returns false unless a subclass overrides
 * it.
 */
package dravedor.erp.framework.event;

/**
 * 应用事件基类
 */
public abstract class ApplicationEvent {
	private final Object source;

	public ApplicationEvent() {
		this(null);
	}

	public ApplicationEvent(Object source) {
		this.source = source;
	}

	public Object getSource() {
		return source;
	}

	/**
	 * 是否异步执行事件监听
	 */
	public boolean isAsync() {
		return false;
	}
}
