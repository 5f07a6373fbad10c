/*
 * Creates, closes and looks up DravedorSession objects; the current one is found through the
 * thread's Dravedor session id.
 */
package dravedor.erp.framework.data;

/**
 * DravedorSession工厂：每个Dravedor会话标识（线程上的{@link dravedor.erp.framework.core.ThreadConstants#DRAVEDOR_SESSION_ID}）一个会话
 */
public interface DravedorSessionFactory {

	DravedorSession newDravedorSession();

	void closeDravedorSession(DravedorSession dravedorSession);

	/**
	 * @return 当前线程Dravedor会话标识对应的会话，没有时为null
	 */
	DravedorSession getCurrentDravedorSession();
}
