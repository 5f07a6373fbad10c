/*
 * Static helpers that find class loaders through the ObjectContainer registry and scan packages
 * for implementing classes. The solution, plugin and extension lookups each check the name against
 * their definition manager first. They then fetch the app loader for that name from a fixed layer
 * in ClassLoaderManager: "app", "plg" or "ext". loadClass, and the package scan as a fallback, use
 * the current layer's loader, whose name comes from LayerDefinationManager. The class keeps no
 * state besides its logger.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;

public abstract class ClassUtils {
	private static Logger log = Logger.getLogger(ClassUtils.class);

	/**
	 * The layer name is looked up on every call, so the result follows whatever layer
	 * LayerDefinationManager reports as current at that moment.
	 */
	public static LayerClassLoader getCurrentLayerClassLoader() {
		LayerDefinationManager layerDefinationManager = (LayerDefinationManager) ObjectContainer
				.getInstance(LayerDefinationManager.class);
		String layerName = layerDefinationManager.getCurrentLayer().getLayerName();
		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
		return classLoaderManager.getLayerClassLoader(layerName);
	}

	public static LayerAppClassLoader getSolutionClassLoader(String solutionName) {
		SolutionDefinitionManager solutionDefinitionManager = (SolutionDefinitionManager) ObjectContainer
				.getInstance(SolutionDefinitionManager.class);

		// An unknown name fails here with an ERPException, before any class loader is touched.
		if (!solutionDefinitionManager.solutionExists(solutionName)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("无效的方案名称：%s", solutionName));
		}

		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);

		// Every solution is served from the "app" layer loader; if that layer is not registered,
		// requireNonNull throws a NullPointerException carrying the message.
		LayerClassLoader solutionLayerClassLoader = classLoaderManager.getLayerClassLoader("app");

		Objects.requireNonNull(solutionLayerClassLoader, "方案层类加载器不存在");
		return solutionLayerClassLoader.getAppClassLoader(solutionName);
	}

	/**
	 * Same steps as getSolutionClassLoader, but the name is checked against plugin definitions and
	 * the loader comes from the "plg" layer.
	 */
	public static LayerAppClassLoader getSolutionPluginClassLoader(String solutionPluginName) {

		SolutionPluginDefinitionManager solutionPluginDefinitionManager = (SolutionPluginDefinitionManager) ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class);

		if (!solutionPluginDefinitionManager.solutionPluginExists(solutionPluginName)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("无效的方案插件名称：%s", solutionPluginName));
		}

		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);

		LayerClassLoader solutionPluginLayerClassLoader = classLoaderManager.getLayerClassLoader("plg");
		Objects.requireNonNull(solutionPluginLayerClassLoader, "方案插件层类加载器不存在");
		return solutionPluginLayerClassLoader.getAppClassLoader(solutionPluginName);
	}

	/**
	 * Checked against extension definitions and served from the "ext" layer; the error text is the
	 * same invalid-solution-name message used for solutions.
	 */
	public static LayerAppClassLoader getSolutionExtensionClassLoader(String solutionName) {
		SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = (SolutionExtensionDefinitionManager) ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class);

		if (!solutionExtensionDefinitionManager.solutionExtensionExists(solutionName)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("无效的方案名称：%s", solutionName));
		}

		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);

		LayerClassLoader solutionExtensionLayerClassLoader = classLoaderManager.getLayerClassLoader("ext");
		Objects.requireNonNull(solutionExtensionLayerClassLoader, "方案扩展层类加载器不存在");
		return solutionExtensionLayerClassLoader.getAppClassLoader(solutionName);
	}

	/**
	 * Resolution goes only through the current layer's loader; ClassNotFoundException from it
	 * propagates to the caller.
	 */
	public static Class<?> loadClass(String classNameFromLayer) throws ClassNotFoundException {
		LayerClassLoader layerClassLoader = getCurrentLayerClassLoader();
		return layerClassLoader.loadClass(classNameFromLayer);
	}

	/**
	 * Returns the concrete classes under basePackage and its subpackages that are assignable to
	 * interfaceClass, built as a raw list and returned as List<Class<T>>.
	 */
	public static <T> List<Class<T>> loadInterfaceSubClass(String basePackage, Class<T> interfaceClass) {
		if (StringUtils.isBlank(basePackage)) {
			throw new ERPException("basePackage不允许为空");
		}

		if (interfaceClass == null) {
			throw new ERPException("interFaceClass不允许为空");
		}

		StringBuilder sb = new StringBuilder();
		sb.append("classpath*:").append(org.springframework.util.ClassUtils.convertClassNameToResourcePath(basePackage))
				.append("/**/*.class");
		String packageSearchPath = sb.toString();
		// Loader order is the thread context loader, then the current layer loader, then the
		// framework loader; each later one is used only if the earlier one is null.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader == null) {
			classLoader = getCurrentLayerClassLoader();
		}

		if (classLoader == null) {
			classLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getFrameworkClassLoader();
		}

		try {
			List classList = new ArrayList();
			PathMatchingResourcePatternResolver rpr = new PathMatchingResourcePatternResolver(classLoader);
			Resource[] resources = rpr.getResources(packageSearchPath);
			// The reader gets each class name from the bytecode without loading the class; loading
			// happens later with the chosen loader.
			SimpleMetadataReaderFactory readerFactory = new SimpleMetadataReaderFactory(rpr);
			Resource[] resourceArray = resources;
			int length = resources.length;

			for (int i = 0; i < length; ++i) {
				Resource res = resourceArray[i];
				// Unreadable resources are skipped without logging.
				if (res.isReadable()) {
					MetadataReader reader = readerFactory.getMetadataReader(res);
					String className = reader.getClassMetadata().getClassName();
					Class clazz = null;

					try {
						clazz = classLoader.loadClass(className);
					} catch (Exception e) {
						log.debug(String.format("加载【%s】异常", new Object[] { className }), e);
						continue;
					}

					// Interfaces and abstract classes are dropped; a concrete interfaceClass
					// itself would pass, since a class is assignable from itself.
					if (clazz != null && !clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers())
							&& interfaceClass.isAssignableFrom(clazz)) {
						classList.add(clazz);
					}
				}
			}

			return classList;
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("加载接口【%s】实现类异常", new Object[] { interfaceClass.getName() }), e);
		}
	}
}
