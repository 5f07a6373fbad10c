/*
 * Base class for managers that create, register, initialize and destroy lifecycle objects by name.
 * registerObjects must come first: it builds the instance through the subclass's newInstance and
 * stores it, and initialize and destroy look it up by that name. Every call into an instance runs
 * with a chosen class loader set as the thread's context class loader, and the previous loader is
 * restored afterwards.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 方案、方案插件与方案扩展实现类实例的生命周期管理：按名称保存实例，调用实例时以其类加载器为线程上下文类加载器
 */
public abstract class SolutionLifecycleManagerSupport<T extends SolutionLifecycle> {
	private final Logger log = Logger.getLogger(getClass());

	/**
	 * A concurrent map from name to instance; registering the same name again replaces the earlier
	 * instance without destroying it.
	 */
	private final Map<String, T> instances = new ConcurrentHashMap<>();
	/** 所管理者的称呼，如“方案插件” */
	private final String kind;
	private final Class<T> type;

	protected SolutionLifecycleManagerSupport(String kind, Class<T> type) {
		this.kind = kind;
		this.type = type;
	}

	/**
	 * 构建名称对应的实现类实例
	 */
	protected abstract T newInstance(String name);

	/**
	 * 注册与初始化时的线程上下文类加载器，缺省为实现类的类加载器
	 */
	protected ClassLoader getClassLoader(String name, T instance) {
		return instance.getClass().getClassLoader();
	}

	public void registerObjects(String name) {
		T instance = newInstance(name);
		// The instance is stored before its registerObjects runs, so it stays in the map even if
		// its own registration throws.
		instances.put(name, instance);
		log.info(String.format("注册%s%s中的托管对象", kind, name));
		run(getClassLoader(name, instance), instance::registerObjects);
	}

	public void initialize(String name) {
		T instance = instances.get(name);
		if (instance == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s%s尚未注册，无法初始化", kind, name));
		}
		log.info(String.format("初始化%s%s", kind, name));
		run(getClassLoader(name, instance), instance::initialize);
	}

	public void destroy(String name) {
		// Removing first means a second destroy call for the same name finds nothing and does
		// nothing.
		T instance = instances.remove(name);
		if (instance != null) {
			log.info(String.format("销毁%s%s", kind, name));
			// Uses the implementation class's own loader rather than getClassLoader, so overriding
			// that method does not affect destroy.
			run(instance.getClass().getClassLoader(), instance::destroy);
		}
	}

	/**
	 * 以已加载的类库加载并构建实现类实例
	 */
	protected T newInstance(String name, LayerAppClassLoader classLoader, String className) {
		try {
			// loaded rejects a null loader first. A class that is not a T fails the cast and is
			// reported together with the reflection errors.
			return type.cast(loaded(name, classLoader).loadClass(className).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("构建%s%s的实现类%s实例错误", kind, name, className), e);
		}
	}

	/**
	 * @return 非空的类加载器，为空（类库尚未加载）时抛出异常
	 */
	protected LayerAppClassLoader loaded(String name, LayerAppClassLoader classLoader) {
		if (classLoader == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s%s的类库尚未加载", kind, name));
		}
		return classLoader;
	}

	/**
	 * Swaps in the given context class loader for the duration of the call and restores the
	 * previous one in finally, even when the runnable throws.
	 */
	private static void run(ClassLoader classLoader, Runnable runnable) {
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(classLoader);
		try {
			runnable.run();
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}
}
