/*
 * A static, process-wide registry that hands out service objects by interface type. A plain
 * instance is registered once per type. Keyed instances are stored per type and key, and a type
 * with a multi-key implementation class gets one instance per key, created on first lookup.
 * newInstance and the layered methods build objects reflectively through the shared
 * no-argument-constructor helper. clear drops the objects whose class came from a given class
 * loader.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 对象容器：按接口注册和获取服务实例；带键的实例（如按数据区）单独登记，
 * 多数据区对象按实现类在首次获取时为每个键创建
 */
public final class ObjectContainer {
	private static final String CLEAR_KEY = "6F9619FF-8B86-D011-B42D-00C04FC964FF";

	/**
	 * Maps an interface type to its single registered instance.
	 */
	private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

	/**
	 * For each type, maps a key to its instance; entries come from explicit registration or are
	 * created lazily from multiKeyClasses.
	 */
	private static final Map<Class<?>, Map<String, Object>> keyedInstances = new ConcurrentHashMap<>();

	private static final Map<Class<?>, Class<?>> multiKeyClasses = new ConcurrentHashMap<>();

	private static final Map<Class<?>, Class<?>> classes = new ConcurrentHashMap<>();

	/**
	 * Shared instances cached by the concrete class actually created, so a type and the layer
	 * class that overrides it can each hold their own entry.
	 */
	private static final Map<Class<?>, Object> layeredInstances = new ConcurrentHashMap<>();

	public static <T> void registerInstance(Class<T> type, T instance) {
		instances.put(type, instance);
	}

	public static <T> void registerInstance(Class<T> type, String key, T instance) {
		keyedInstances.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, instance);
	}

	/**
	 * 登记按键（数据区）各自创建实例的实现类
	 */
	public static <T> void registerMultiKeyClass(Class<T> type, Class<? extends T> implClass) {
		multiKeyClasses.put(type, implClass);
	}

	/**
	 * 登记{@link #newInstance(Class)}创建的实现类
	 */
	public static <T> void registerClass(Class<T> type, Class<? extends T> implClass) {
		classes.put(type, implClass);
	}

	public static <T> T getInstance(Class<T> type) {
		Object instance = instances.get(type);
		if (instance == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("对象容器中未注册【%s】", type.getName()));
		}
		return type.cast(instance);
	}

	public static <T> T getInstance(Class<T> type, String key) {
		// Uses computeIfAbsent so the inner map exists before the lazy creation below stores into
		// it.
		Map<String, Object> instancesOfType = keyedInstances.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
		Object instance = instancesOfType.get(key);
		// Creates an instance lazily only when the type has a multi-key class and the key is
		// non-null. Example: the first call with key "A" creates and stores an instance, and a
		// second call with "A" returns that same object.
		if (instance == null && multiKeyClasses.containsKey(type) && key != null) {
			instance = instancesOfType.computeIfAbsent(key, k -> create(multiKeyClasses.get(type)));
		}
		if (instance == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("对象容器中未注册【%s:%s】", type.getName(), key));
		}
		return type.cast(instance);
	}

	public static <T> T newInstance(Class<T> type) {
		// Falls back to the type itself when no implementation class is registered, so a concrete
		// class can be created without registering it.
		return type.cast(create(classes.getOrDefault(type, type)));
	}

	/**
	 * 创建类在上层被覆盖的子类（最上层同名类）的实例，未被覆盖时创建该类本身的实例
	 */
	public static <T> T newLayeredInstance(Class<T> type) {
		Class<?> layerClass = getInstance(LayerClassLocator.class).getLayerClass(type.getName());
		// The layer class is used only when it is a subtype of type; otherwise type itself is
		// instantiated.
		return type.cast(create(type.isAssignableFrom(layerClass) ? layerClass : type));
	}

	/**
	 * 获取类在上层被覆盖的子类（最上层同名类）的共享实例，首次获取时创建
	 */
	public static <T> T getLayeredInstance(Class<T> type) {
		Class<?> layerClass = getInstance(LayerClassLocator.class).getLayerClass(type.getName());
		return type.cast(layeredInstances.computeIfAbsent(type.isAssignableFrom(layerClass) ? layerClass : type, ObjectContainer::create));
	}

	/**
	 * 移除由指定类加载器加载的实例
	 */
	public static void clear(ClassLoader classLoader, String key) {
		// The key must equal CLEAR_KEY; otherwise nothing is removed and an exception is thrown.
		if (!CLEAR_KEY.equals(key)) {
			throw new ERPException(ERPExceptionType.ERROR, "无权清除对象容器");
		}
		// The class loader is compared by identity, so objects from any other loader, parent
		// loaders included, stay registered. The classes and multiKeyClasses maps are left as they
		// are.
		instances.values().removeIf(instance -> instance.getClass().getClassLoader() == classLoader);
		layeredInstances.values().removeIf(instance -> instance.getClass().getClassLoader() == classLoader);
		keyedInstances.values().forEach(map -> map.values().removeIf(instance -> instance.getClass().getClassLoader() == classLoader));
	}

	private static Object create(Class<?> implClass) {
		try {
			// Needs a no-argument constructor the container can call; any reflective failure is
			// wrapped in an ERPException that names the class.
			return implClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("创建【%s】实例错误", implClass.getName()), e);
		}
	}
}
