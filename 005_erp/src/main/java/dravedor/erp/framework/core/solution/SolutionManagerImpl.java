package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 方案实现类实例的生命周期管理，调用实例时以方案的类加载器为线程上下文类加载器
 */
public class SolutionManagerImpl implements SolutionManager {
	private static Logger log = Logger.getLogger(SolutionManagerImpl.class);

	private final Map<String, Solution> solutions = new ConcurrentHashMap<>();

	public void registerObjects(String solutionName) {
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(solutionName);
		LayerAppClassLoader classLoader = getClassLoader(solutionName);
		Solution solution;
		try {
			solution = (Solution) classLoader.loadClass(solutionDefinition.getSolutionClass()).getDeclaredConstructor()
					.newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("构建方案%s的实现类%s实例错误", solutionName,
					solutionDefinition.getSolutionClass()), e);
		}
		solutions.put(solutionName, solution);
		log.info(String.format("注册方案%s中的托管对象", solutionName));
		run(classLoader, solution::registerObjects);
	}

	public void initialize(String solutionName) {
		Solution solution = solutions.get(solutionName);
		if (solution == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("方案%s尚未注册，无法初始化", solutionName));
		}
		log.info(String.format("初始化方案%s", solutionName));
		run(getClassLoader(solutionName), solution::initialize);
	}

	public void destroy(String solutionName) {
		Solution solution = solutions.remove(solutionName);
		if (solution != null) {
			log.info(String.format("销毁方案%s", solutionName));
			run(solution.getClass().getClassLoader(), solution::destroy);
		}
	}

	private LayerAppClassLoader getClassLoader(String solutionName) {
		LayerAppClassLoader classLoader = ClassUtils.getSolutionClassLoader(solutionName);
		if (classLoader == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("方案%s的类库尚未加载", solutionName));
		}
		return classLoader;
	}

	private void run(ClassLoader classLoader, Runnable runnable) {
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(classLoader);
		try {
			runnable.run();
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}
}
