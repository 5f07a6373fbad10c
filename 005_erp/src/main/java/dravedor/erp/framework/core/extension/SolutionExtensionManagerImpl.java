package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 方案扩展实现类实例的生命周期管理，调用实例时以扩展的类加载器为线程上下文类加载器
 */
public class SolutionExtensionManagerImpl implements SolutionExtensionManager {
	private static Logger log = Logger.getLogger(SolutionExtensionManagerImpl.class);

	private final Map<String, SolutionExtension> solutionExtensions = new ConcurrentHashMap<>();

	public void registerObjects(String solutionName) {
		SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		if (solutionExtensionDefinition == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("方案%s不存在方案扩展", solutionName));
		}
		SolutionExtension solutionExtension;
		try {
			solutionExtension = solutionExtensionDefinition.loadSolutionExtensionClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("构建方案%s的扩展实现类%s实例错误", solutionName,
					solutionExtensionDefinition.getSolutionExtensionClass()), e);
		}
		solutionExtensions.put(solutionName, solutionExtension);
		log.info(String.format("注册方案扩展%s中的托管对象", solutionName));
		run(solutionExtension, solutionExtension::registerObjects);
	}

	public void initialize(String solutionName) {
		SolutionExtension solutionExtension = solutionExtensions.get(solutionName);
		if (solutionExtension == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("方案扩展%s尚未注册，无法初始化", solutionName));
		}
		log.info(String.format("初始化方案扩展%s", solutionName));
		run(solutionExtension, solutionExtension::initialize);
	}

	public void destroy(String solutionName) {
		SolutionExtension solutionExtension = solutionExtensions.remove(solutionName);
		if (solutionExtension != null) {
			log.info(String.format("销毁方案扩展%s", solutionName));
			run(solutionExtension, solutionExtension::destroy);
		}
	}

	private void run(SolutionExtension solutionExtension, Runnable runnable) {
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(solutionExtension.getClass().getClassLoader());
		try {
			runnable.run();
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}
}
